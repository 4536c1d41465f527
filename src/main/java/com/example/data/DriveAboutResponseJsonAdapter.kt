/*
 * Reads and writes DriveAboutResponse as a JSON object with the single key user through Moshi.
 * fromJson skips unknown keys, decodes user with a nullable adapter, and uses a bit mask to tell
 * whether the key appeared. If the key did not appear, it builds the object through a defaults
 * constructor that is found by reflection and cached in constructorRef.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@SuppressWarnings(
    value = ["unchecked", "UNUSED_EXPRESSION", "RedundantExplicitType", "LocalVariableName",
        "RedundantVisibilityModifier",],
)
public class DriveAboutResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DriveAboutResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user")

  private val nullableDriveUserInfoAdapter: JsonAdapter<DriveUserInfo?> =
      moshi.adapter(DriveUserInfo::class.java, emptySet(), "user")

  @Volatile
  private var constructorRef: Constructor<DriveAboutResponse>? = null

  /**
   * Capacity 40 is 21 prefix characters plus 18 for the type name plus one parenthesis.
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DriveAboutResponse").append(')') }

  public override fun fromJson(reader: JsonReader): DriveAboutResponse {
    var user: DriveUserInfo? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null is accepted here and still counts as present.
          user = nullableDriveUserInfoAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffffe is -2, with bit 0 cleared, reached only when user was in the JSON, even as null.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set.
      return DriveAboutResponse(
        user = user,
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<DriveAboutResponse> = this.constructorRef ?:
          DriveAboutResponse::class.java.getDeclaredConstructor(DriveUserInfo::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // With bit 0 still set in mask0, the constructor ignores the passed null and applies user's
      // declared default.
      return localConstructor.newInstance(
        user,
        mask0,
        null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: DriveAboutResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user")
    nullableDriveUserInfoAdapter.toJson(writer, value_.user)
    writer.endObject()
  }
}
