/*
 * Converts SheetGridProperties to and from a JSON object with integer rowCount and columnCount
 * using Moshi. fromJson records in a bit mask which fields appeared, then calls either the plain
 * constructor or a reflected defaults-aware one cached in constructorRef; toJson writes both
 * fields.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SheetGridPropertiesJsonAdapter(moshi: Moshi) : JsonAdapter<SheetGridProperties>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("rowCount", "columnCount")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "rowCount")

  @Volatile
  private var constructorRef: Constructor<SheetGridProperties>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("SheetGridProperties").append(')')
  }

  override fun fromJson(reader: JsonReader): SheetGridProperties {
    var rowCount: Int? = 0
    var columnCount: Int? = 0
    // Every bit starts set and each field read clears its own bit, so a bit that is still set
    // marks a property left to its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            rowCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rowCount",
                "rowCount", reader)
            mask0 = mask0 and 1.inv()
        }
        1 -> {
            columnCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("columnCount",
                "columnCount", reader)
            mask0 = mask0 and 2.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -4 means bits 1 and 2 are both cleared; with only rowCount present the mask is -2 and the
    // reflective path runs.
    if (mask0 == -4) {
      return SheetGridProperties(
          rowCount!!,
          columnCount!!
      )
    } else {
      // The constructor is looked up once and cached; two threads racing here just repeat the
      // lookup.
      var localConstructor = constructorRef
      if (localConstructor == null) {
        localConstructor = 
            SheetGridProperties::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // The mask tells this constructor which arguments to replace with their declared defaults;
      // the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          rowCount,
          columnCount,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SheetGridProperties?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("rowCount")
    intAdapter.toJson(writer, value_.rowCount)
    writer.name("columnCount")
    intAdapter.toJson(writer, value_.columnCount)
    writer.endObject()
  }
}
