/*
 * Converts between SheetValuesResponse and JSON objects with the keys range, majorDimension and
 * values, using Moshi. fromJson reads the keys in any order and records in a bit mask which ones
 * were present. If every key was present, it calls the constructor directly. Otherwise it calls a
 * reflective constructor that fills in the Kotlin defaults for the missing keys. toJson always
 * writes all three keys in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ArrayInDataClass", "RedundantVisibilityModifier")
public class SheetValuesResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SheetValuesResponse>() {
  /**
   * The position of each name is the index that selectName returns, so this order must match the
   * when branches 0, 1 and 2 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("range", "majorDimension",
      "values")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "range")

  private val nullableListOfListOfStringAdapter: JsonAdapter<List<List<String>>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Types.newParameterizedType(List::class.java, String::class.java)), emptySet(), "values")

  /**
   * Caches the reflective constructor after the first lookup. Concurrent first calls may each do
   * the lookup, which only repeats the same work.
   */
  @Volatile
  private var constructorRef: Constructor<SheetValuesResponse>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("SheetValuesResponse").append(')') }

  override fun fromJson(reader: JsonReader): SheetValuesResponse {
    var range: String? = null
    var majorDimension: String? = null
    var values: List<List<String>>? = null
    // Starts with all bits set, and each key read clears its own bit: bit 0 for range, bit 1 for
    // majorDimension and bit 2 for values. A key present with a JSON null still clears its bit, so
    // null is passed instead of the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          range = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          majorDimension = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          values = nullableListOfListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // When all three keys were read, mask0 is -1 with its low three bits cleared. If only values
    // was read, mask0 is 0xfffffffb, and the set bits 0 and 1 tell the constructor to use the
    // defaults for range and majorDimension.
    return if (mask0 == 0xfffffff8.toInt()) {
      // All parameters were read, invoke the constructor directly
      SheetValuesResponse(
        range = range,
        majorDimension = majorDimension,
        values = values
      )
    } else {
      // Reflection with the synthetic default-arguments constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: SheetValuesResponse::class.java.getDeclaredConstructor(
          String::class.java,
          String::class.java,
          List::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          range,
          majorDimension,
          values,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: SheetValuesResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("range")
    nullableStringAdapter.toJson(writer, value_.range)
    writer.name("majorDimension")
    nullableStringAdapter.toJson(writer, value_.majorDimension)
    writer.name("values")
    nullableListOfListOfStringAdapter.toJson(writer, value_.values)
    writer.endObject()
  }
}
