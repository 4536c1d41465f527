/*
 * Reads and writes DeleteDimensionRequest as a JSON object with a single range field. The field's
 * value is handed to the DimensionRange adapter looked up from the same Moshi instance.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class DeleteDimensionRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<DeleteDimensionRequest>() {
  /**
   * selectName matches incoming keys against these names, returning 0 for range and -1 for any
   * other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("range")

  private val dimensionRangeAdapter: JsonAdapter<DimensionRange> =
      moshi.adapter<DimensionRange>(DimensionRange::class.java, emptySet(), "range")

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("DeleteDimensionRequest").append(')')
    }

  public override fun fromJson(reader: JsonReader): DeleteDimensionRequest {
    var range: DimensionRange? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null range throws here; if range appears twice, the last value read wins.
        0 -> range = dimensionRangeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("range",
            "range", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A body without range reaches this point with range still null and throws a missing-property
    // error.
    return DeleteDimensionRequest(
        range = range ?: throw Util.missingProperty("range", "range", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DeleteDimensionRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("range")
    dimensionRangeAdapter.toJson(writer, value_.range)
    writer.endObject()
  }
}
