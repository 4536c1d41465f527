/*
 * Converts SpreadsheetProperties to and from a JSON object with a single optional title key.
 * fromJson records in a one-bit mask whether title appeared, then calls the plain constructor or a
 * cached defaults constructor. toJson always writes the title name.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SpreadsheetPropertiesJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SpreadsheetProperties>() {
  private val options: JsonReader.Options = JsonReader.Options.of("title")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  @Volatile
  private var constructorRef: Constructor<SpreadsheetProperties>? = null

  /**
   * Capacity 43 matches GeneratedJsonAdapter(SpreadsheetProperties): 21 + 21 + 1 characters.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SpreadsheetProperties").append(')')
    }

  override fun fromJson(reader: JsonReader): SpreadsheetProperties {
    var title: String? = null
    // Each cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is accepted as title and still counts as present, because the bit is
          // cleared either way.
          title = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bit 0 of -1 gives -2. For input {} the mask stays -1 and the defaults constructor
    // fills title.
    if (mask0 == -2) {
      // All parameters with defaults are set, invoke the constructor directly.
      return SpreadsheetProperties(
          title = title
      )
    } else {
      // Invoke the synthetic defaults constructor so missing values get their defaults.
      val localConstructor: Constructor<SpreadsheetProperties> = this.constructorRef ?:
          SpreadsheetProperties::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          title,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SpreadsheetProperties?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.endObject()
  }
}
