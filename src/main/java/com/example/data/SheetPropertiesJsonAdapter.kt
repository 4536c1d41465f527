/*
 * Moshi adapter between JSON objects and SheetProperties, with one sub-adapter per field and the
 * grid-properties adapter for the nested object. While reading, each recognised name clears one
 * bit of a mask. Once the object ends, the mask decides between the direct constructor and a
 * cached reflective one that fills defaults for absent fields. Writing emits all three fields in a
 * fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SheetPropertiesJsonAdapter(moshi: Moshi) : JsonAdapter<SheetProperties>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sheetId", "title",
      "gridProperties")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "sheetId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val nullableSheetGridPropertiesAdapter: JsonAdapter<SheetGridProperties?> =
      moshi.adapter(SheetGridProperties::class.java, emptySet(), "gridProperties")

  @Volatile
  private var constructorRef: Constructor<SheetProperties>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("SheetProperties").append(')')
  }

  override fun fromJson(reader: JsonReader): SheetProperties {
    var sheetId: Int? = 0
    // title starts as null rather than its default; if the key is absent, the reflective
    // constructor ignores this value because its mask bit stays set.
    var title: String? = null
    var gridProperties: SheetGridProperties? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null for sheetId or title throws, even though the property has a
            // default; only a missing key falls back to it.
            sheetId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sheetId",
                "sheetId", reader)
            mask0 = mask0 and 1.inv()
        }
        1 -> {
            title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
                reader)
            mask0 = mask0 and 2.inv()
        }
        2 -> {
            gridProperties = nullableSheetGridPropertiesAdapter.fromJson(reader)
            mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8 means bits 1, 2 and 4 are all cleared, so all three keys appeared. For example, a body
    // with only title leaves -3, and the defaults fill sheetId and gridProperties.
    if (mask0 == -8) {
      return SheetProperties(
          sheetId!!,
          title!!,
          gridProperties
      )
    } else {
      var localConstructor = constructorRef
      if (localConstructor == null) {
        localConstructor = 
            SheetProperties::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
            String::class.java, SheetGridProperties::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor.newInstance(
          sheetId,
          title,
          gridProperties,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SheetProperties?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sheetId")
    intAdapter.toJson(writer, value_.sheetId)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("gridProperties")
    nullableSheetGridPropertiesAdapter.toJson(writer, value_.gridProperties)
    writer.endObject()
  }
}
