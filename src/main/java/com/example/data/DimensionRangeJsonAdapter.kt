/*
 * Reads and writes DimensionRange as a JSON object with the keys sheetId, dimension, startIndex
 * and endIndex through Moshi. fromJson matches each name against a fixed options table and decodes
 * values with adapters taken from the Moshi instance. A bit mask records whether the defaulted
 * parameter was seen. When dimension is absent, the object is built through a defaults constructor
 * that is found by reflection and cached after first use. toJson always writes all four keys in a
 * fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

@SuppressWarnings(
    value = ["unchecked", "UNUSED_EXPRESSION", "RedundantExplicitType", "LocalVariableName",
        "RedundantVisibilityModifier",],
)
public class DimensionRangeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DimensionRange>() {
  /**
   * Index order here is what selectName returns, so it must match the 0–3 branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sheetId", "dimension",
      "startIndex", "endIndex")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "sheetId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "dimension")

  @Volatile
  private var constructorRef: Constructor<DimensionRange>? = null

  /**
   * Capacity 36 equals the 21 characters of the prefix, 14 of the type name and the closing
   * parenthesis.
   */
  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("DimensionRange").append(')') }

  public override fun fromJson(reader: JsonReader): DimensionRange {
    var sheetId: Int? = null
    var dimension: String? = null
    var startIndex: Int? = null
    var endIndex: Int? = null
    // All 32 bits start set; a cleared bit marks a defaulted constructor parameter that was
    // present in the JSON.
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
          // A JSON null is rejected here, while a key missing entirely is caught later by
          // missingProperty.
          sheetId = intAdapter.fromJson(reader) ?: throw unexpectedNull("sheetId", "sheetId",
              reader)
        }
        1 -> {
          dimension = stringAdapter.fromJson(reader) ?: throw unexpectedNull("dimension", "dimension",
              reader)
          // Only dimension clears a bit: 1 shl 1 is 2, so bit 1 drops and mask0 becomes -3.
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          startIndex = intAdapter.fromJson(reader) ?: throw unexpectedNull("startIndex",
              "startIndex", reader)
        }
        3 -> {
          endIndex = intAdapter.fromJson(reader) ?: throw unexpectedNull("endIndex", "endIndex",
              reader)
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -3, the value after dimension was read, so dimension!! cannot fail in this
    // branch.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set.
      return DimensionRange(
        sheetId = sheetId ?: throw missingProperty("sheetId", "sheetId", reader),
        dimension = dimension!!,
        startIndex = startIndex ?: throw missingProperty("startIndex", "startIndex", reader),
        endIndex = endIndex ?: throw missingProperty("endIndex", "endIndex", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<DimensionRange> = this.constructorRef ?:
          DimensionRange::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // Here dimension is null and mask bit 1 is still set, so the constructor substitutes
      // dimension's declared default; the final null fills the marker parameter.
      return localConstructor.newInstance(
        sheetId ?: throw missingProperty("sheetId", "sheetId", reader),
        dimension,
        startIndex ?: throw missingProperty("startIndex", "startIndex", reader),
        endIndex ?: throw missingProperty("endIndex", "endIndex", reader),
        mask0,
        null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: DimensionRange?) {
    // Null values are refused; callers that need null must wrap the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sheetId")
    intAdapter.toJson(writer, value_.sheetId)
    writer.name("dimension")
    stringAdapter.toJson(writer, value_.dimension)
    writer.name("startIndex")
    intAdapter.toJson(writer, value_.startIndex)
    writer.name("endIndex")
    intAdapter.toJson(writer, value_.endIndex)
    writer.endObject()
  }
}
