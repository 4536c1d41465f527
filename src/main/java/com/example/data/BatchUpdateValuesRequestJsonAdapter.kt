/*
 * Converts BatchUpdateValuesRequest to and from JSON with Moshi. fromJson matches keys by their
 * position in options and uses a bit mask to record whether valueInputOption was seen. It then
 * calls either the plain constructor or a reflectively found defaults constructor, so a missing
 * valueInputOption takes its declared default. toJson always writes both keys.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * ```kotlin
 * @JsonClass(generateAdapter = true)
 * data class BatchUpdateValuesRequest(...)
 * ```
 */
public class BatchUpdateValuesRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<BatchUpdateValuesRequest>() {
  /**
   * selectName returns a key's index in this list, so 0 is valueInputOption and 1 is data, and any
   * other key gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("valueInputOption", "data")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "valueInputOption")

  private val listOfValueRangeRequestAdapter:
      JsonAdapter<List<ValueRangeRequest>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ValueRangeRequest::class.java),
      emptySet(), "data")

  /**
   * The reflective constructor lookup is cached here after its first use, and volatile keeps the
   * cached reference visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<BatchUpdateValuesRequest>? = null

  /**
   * 46 is the exact length: 21 for the prefix, 24 for the class name and 1 for the closing
   * parenthesis.
   */
  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("BatchUpdateValuesRequest").append(')')
  }

  public override fun fromJson(reader: JsonReader): BatchUpdateValuesRequest {
    var valueInputOption: String? = null
    var data_: List<ValueRangeRequest>? = null
    // All bits are set at -1, and clearing bit 0 marks valueInputOption as read, so -2 means it
    // was present and -1 means it was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is rejected here rather than falling back to the default.
          valueInputOption = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("valueInputOption", "valueInputOption", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> data_ = listOfValueRangeRequestAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("data_", "data", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == -2) {
      // Every defaulted parameter was read, so the constructor can be called directly.
      return BatchUpdateValuesRequest(
          valueInputOption = valueInputOption as String,
          data = data_ ?: throw Util.missingProperty("data_", "data", reader)
      )
    }
    // Otherwise go through the synthetic defaults constructor with the mask of missing values.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<BatchUpdateValuesRequest> = this.constructorRef
        ?: BatchUpdateValuesRequest::class.java.getDeclaredConstructor(String::class.java,
            List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // For input holding only data, mask0 stays -1 and bit 0 is still set, so the constructor
    // replaces the null valueInputOption with USER_ENTERED. A missing data key throws on either
    // path.
    return localConstructor.newInstance(
        valueInputOption,
        data_ ?: throw Util.missingProperty("data_", "data", reader),
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: BatchUpdateValuesRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("valueInputOption")
    stringAdapter.toJson(writer, value_.valueInputOption)
    writer.name("data")
    listOfValueRangeRequestAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
