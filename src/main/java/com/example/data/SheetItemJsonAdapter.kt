/*
 * Maps a JSON object with an optional properties field to SheetItem with Moshi, passing the nested
 * object to the SheetProperties adapter. Reading tracks whether the properties key appeared. If it
 * did, the primary constructor is used; otherwise a cached reflected constructor applies the null
 * default.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SheetItemJsonAdapter(moshi: Moshi) : JsonAdapter<SheetItem>() {
  private val options: JsonReader.Options = JsonReader.Options.of("properties")

  private val nullableSheetPropertiesAdapter: JsonAdapter<SheetProperties?> =
      moshi.adapter(SheetProperties::class.java, emptySet(), "properties")

  @Volatile
  private var constructorRef: Constructor<SheetItem>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("SheetItem").append(')')
  }

  override fun fromJson(reader: JsonReader): SheetItem {
    var properties: SheetProperties? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null is accepted here, unlike the non-null fields in the other
            // adapters, and it still counts as present.
            properties = nullableSheetPropertiesAdapter.fromJson(reader)
            mask0 = mask0 and 1.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -2 means bit 0 was cleared, so properties appeared; an absent key leaves the mask at -1 and
    // goes through the reflective constructor.
    if (mask0 == -2) {
      return SheetItem(
          properties
      )
    } else {
      var localConstructor = constructorRef
      if (localConstructor == null) {
        localConstructor = 
            SheetItem::class.java.getDeclaredConstructor(SheetProperties::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor.newInstance(
          properties,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SheetItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("properties")
    // A null value is passed on to the nullable adapter instead of being skipped here.
    nullableSheetPropertiesAdapter.toJson(writer, value_.properties)
    writer.endObject()
  }
}
