/*
 * Converts OTA manifest JSON objects to OtaManifestDto instances and back using Moshi. fromJson
 * matches each name against a fixed option list and reads the value with the shared Int or String
 * adapter. It rejects explicit nulls and records in a bit mask which of the six fields appeared.
 * When every field appeared it calls the primary constructor; otherwise it calls the synthetic
 * defaults constructor, looked up once by reflection and cached, passing the mask so absent fields
 * take their declared defaults. toJson writes all six fields in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayInDataClass", "RedundantVisibilityModifier")
public class OtaManifestDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<OtaManifestDto>() {
  /**
   * Each name's position here is the index selectName returns, so this order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("versionCode", "versionName",
      "apkUrl", "releaseNotes", "publishedAt", "webUrl")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "versionCode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "versionName")

  /**
   * Caches the reflective lookup of the defaults constructor; volatile so a value stored by one
   * thread is visible to others, and concurrent first calls at worst repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<OtaManifestDto>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("OtaManifestDto").append(')')
    }

  override fun fromJson(reader: JsonReader): OtaManifestDto {
    // Zero only fills the primitive slot; when the key is missing, bit 0 stays set and the
    // defaults constructor uses the declared default instead.
    var versionCode: Int? = 0
    var versionName: String? = null
    var apkUrl: String? = null
    var releaseNotes: String? = null
    var publishedAt: String? = null
    var webUrl: String? = null
    // Starts with all 32 bits set; reading a field clears its own bit, from 0x1 for versionCode up
    // to 0x20 for webUrl.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns -1 for a name not in options; a repeated key is read again and its last value
      // wins.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          versionCode = intAdapter.fromJson(reader)
          // A JSON null for a key that is present is an error, not a request for the default.
          if (versionCode == null) {
            throw Util.unexpectedNull("versionCode", "versionCode", reader)
          }
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          versionName = stringAdapter.fromJson(reader)
          if (versionName == null) {
            throw Util.unexpectedNull("versionName", "versionName", reader)
          }
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          apkUrl = stringAdapter.fromJson(reader)
          if (apkUrl == null) {
            throw Util.unexpectedNull("apkUrl", "apkUrl", reader)
          }
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          releaseNotes = stringAdapter.fromJson(reader)
          if (releaseNotes == null) {
            throw Util.unexpectedNull("releaseNotes", "releaseNotes", reader)
          }
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          publishedAt = stringAdapter.fromJson(reader)
          if (publishedAt == null) {
            throw Util.unexpectedNull("publishedAt", "publishedAt", reader)
          }
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          webUrl = stringAdapter.fromJson(reader)
          if (webUrl == null) {
            throw Util.unexpectedNull("webUrl", "webUrl", reader)
          }
          mask0 = mask0 and 0x00000020.inv()
        }
      }
    }
    reader.endObject()
    // True only when the low six bits are all cleared, meaning every key was present. For example,
    // JSON lacking publishedAt and webUrl leaves 0xfffffff0, whose set bits 0x10 and 0x20 send
    // control to the reflective branch.
    if (mask0 == 0xffffffc0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return OtaManifestDto(
        versionCode = versionCode!!,
        versionName = versionName!!,
        apkUrl = apkUrl!!,
        releaseNotes = releaseNotes!!,
        publishedAt = publishedAt!!,
        webUrl = webUrl!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<OtaManifestDto> = this.constructorRef ?:
          OtaManifestDto::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Missing strings arrive here as null; the set mask bits make the constructor substitute
      // their defaults, and the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          versionCode,
          versionName,
          apkUrl,
          releaseNotes,
          publishedAt,
          webUrl,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: OtaManifestDto?) {
    // Nullable values must go through nullSafe(), which handles null before this adapter is
    // called.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("versionCode")
    intAdapter.toJson(writer, value_.versionCode)
    writer.name("versionName")
    stringAdapter.toJson(writer, value_.versionName)
    writer.name("apkUrl")
    stringAdapter.toJson(writer, value_.apkUrl)
    writer.name("releaseNotes")
    stringAdapter.toJson(writer, value_.releaseNotes)
    writer.name("publishedAt")
    stringAdapter.toJson(writer, value_.publishedAt)
    writer.name("webUrl")
    stringAdapter.toJson(writer, value_.webUrl)
    writer.endObject()
  }
}
