/*
 * Reads and writes SpreadsheetBatchUpdateRequest as a JSON object with one requests field, and
 * hands the list itself to a Moshi adapter for List<SheetBatchRequestItem>. fromJson walks the
 * object's names, fills requests, skips unknown names and builds the result only after endObject.
 * toJson writes the same single field. Nulls are rejected in both directions.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class SpreadsheetBatchUpdateRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SpreadsheetBatchUpdateRequest>() {
    /**
     * selectName returns 0 for requests and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "requests"
    )

    private val listOfSheetBatchRequestItemAdapter: JsonAdapter<List<SheetBatchRequestItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        SheetBatchRequestItem::class.java), emptySet(), "requests")

    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("SpreadsheetBatchUpdateRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): SpreadsheetBatchUpdateRequest {
        var requests: List<SheetBatchRequestItem>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for requests fails at once, and if requests appears twice, the later
                // value wins.
                0 -> requests = listOfSheetBatchRequestItemAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("requests", "requests", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object without requests, such as {}, throws missingProperty.
        return SpreadsheetBatchUpdateRequest(
            requests = requests ?: throw Util.missingProperty("requests", "requests",
                        reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SpreadsheetBatchUpdateRequest?) {
        if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("requests")
        listOfSheetBatchRequestItemAdapter.toJson(writer, value_.requests)
        writer.endObject()
    }
}
