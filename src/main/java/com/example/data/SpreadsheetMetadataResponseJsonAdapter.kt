/*
 * Converts SpreadsheetMetadataResponse to and from a JSON object with the keys spreadsheetId,
 * properties and sheets. Each value goes through a child adapter taken from Moshi at construction.
 * fromJson accepts keys in any order and records in a bit mask which defaulted fields appeared. It
 * then builds the result through the plain constructor or through a cached defaults constructor.
 * toJson writes the three keys in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SpreadsheetMetadataResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SpreadsheetMetadataResponse>() {
  /**
   * The key order here fixes the indices that selectName returns in fromJson: 0 spreadsheetId, 1
   * properties, 2 sheets.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("spreadsheetId", "properties",
      "sheets")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "spreadsheetId")

  private val nullableSpreadsheetPropertiesAdapter:
      JsonAdapter<SpreadsheetProperties?> = moshi.adapter(SpreadsheetProperties::class.java,
      emptySet(), "properties")

  private val nullableListOfSheetItemAdapter:
      JsonAdapter<List<SheetItem>?> = moshi.adapter(Types.newParameterizedType(List::class.java,
      SheetItem::class.java), emptySet(), "sheets")

  @Volatile
  private var constructorRef: Constructor<SpreadsheetMetadataResponse>? = null

  /**
   * Capacity 49 is the exact length of GeneratedJsonAdapter(SpreadsheetMetadataResponse): 21 + 27
   * + 1 characters.
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("SpreadsheetMetadataResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): SpreadsheetMetadataResponse {
    var spreadsheetId: String? = null
    var properties: SpreadsheetProperties? = null
    var sheets: List<SheetItem>? = null
    // Each cleared bit marks a defaulted parameter that was present in the JSON.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // spreadsheetId has no mask bit and may not be null. An explicit JSON null throws here,
        // and an absent key is caught after the loop.
        0 -> spreadsheetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("spreadsheetId", "spreadsheetId", reader)
        1 -> {
          properties = nullableSpreadsheetPropertiesAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          sheets = nullableListOfSheetItemAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Starting from -1, clearing bit 1 (properties) and bit 2 (sheets) leaves -1 & ~2 & ~4 = -7,
    // so this branch runs only when both keys appeared.
    if (mask0 == -7) {
      // All parameters with defaults are set, invoke the constructor directly.
      return SpreadsheetMetadataResponse(
          spreadsheetId = spreadsheetId ?: throw Util.missingProperty("spreadsheetId", "spreadsheetId", reader),
          properties = properties,
          sheets = sheets
      )
    } else {
      // Invoke the synthetic defaults constructor so missing values get their defaults.
      val localConstructor: Constructor<SpreadsheetMetadataResponse> = this.constructorRef ?:
          SpreadsheetMetadataResponse::class.java.getDeclaredConstructor(String::class.java,
          SpreadsheetProperties::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Bits still set in the mask tell the synthetic constructor which parameters to replace with
      // defaults; the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          spreadsheetId ?: throw Util.missingProperty("spreadsheetId", "spreadsheetId", reader),
          properties,
          sheets,
          mask0,
          null
      )
    }
  }

  /**
   * Null properties or sheets still go to the nullable adapters; the writer's serializeNulls
   * setting decides whether they are emitted.
   */
  override fun toJson(writer: JsonWriter, value_: SpreadsheetMetadataResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("spreadsheetId")
    stringAdapter.toJson(writer, value_.spreadsheetId)
    writer.name("properties")
    nullableSpreadsheetPropertiesAdapter.toJson(writer, value_.properties)
    writer.name("sheets")
    nullableListOfSheetItemAdapter.toJson(writer, value_.sheets)
    writer.endObject()
  }
}
