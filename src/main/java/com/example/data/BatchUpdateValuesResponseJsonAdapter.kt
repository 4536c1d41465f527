/*
 * Converts BatchUpdateValuesResponse to and from JSON with Moshi. fromJson matches each key to its
 * index in options and clears one mask bit for each field it reads. When all three fields were
 * seen it builds the object directly; otherwise it goes through a reflectively found defaults
 * constructor that fills the unread fields with their defaults. Explicit JSON nulls are accepted
 * for every field, and unknown keys are skipped.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * ```kotlin
 * @JsonClass(generateAdapter = true)
 * data class BatchUpdateValuesResponse(...)
 * ```
 */
public class BatchUpdateValuesResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<BatchUpdateValuesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("spreadsheetId", "totalUpdatedRows",
      "totalUpdatedCells")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "spreadsheetId")

  /**
   * One nullable Int adapter serves both the row count and the cell count.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "totalUpdatedRows")

  @Volatile
  private var constructorRef: Constructor<BatchUpdateValuesResponse>? = null

  /**
   * 47 is 21 for the prefix, 25 for the class name and 1 for the closing parenthesis.
   */
  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("BatchUpdateValuesResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): BatchUpdateValuesResponse {
    var spreadsheetId: String? = null
    var totalUpdatedRows: Int? = null
    var totalUpdatedCells: Int? = null
    // Bits 0, 1 and 2 stand for spreadsheetId, totalUpdatedRows and totalUpdatedCells, and
    // clearing all three from -1 gives -8.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          spreadsheetId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          totalUpdatedRows = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          totalUpdatedCells = nullableIntAdapter.fromJson(reader)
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
    if (mask0 == -8) {
      // Every defaulted parameter was read, so the constructor can be called directly.
      return BatchUpdateValuesResponse(
          spreadsheetId = spreadsheetId,
          totalUpdatedRows = totalUpdatedRows,
          totalUpdatedCells = totalUpdatedCells
      )
    }
    // Otherwise go through the synthetic defaults constructor with the mask of missing values.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<BatchUpdateValuesResponse> = this.constructorRef
        ?: BatchUpdateValuesResponse::class.java.getDeclaredConstructor(String::class.java,
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // For example, with spreadsheetId and totalUpdatedRows present, mask0 is -1 and ~1 and ~2,
    // which is -4. Bit 2 stays set, so totalUpdatedCells takes its default of null.
    return localConstructor.newInstance(
        spreadsheetId,
        totalUpdatedRows,
        totalUpdatedCells,
        mask0,
        null
    )
  }

  /**
   * The three keys are written in the same order as options, each through the nullable adapter, so
   * null fields are passed on rather than rejected.
   */
  public override fun toJson(writer: JsonWriter, value_: BatchUpdateValuesResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("spreadsheetId")
    nullableStringAdapter.toJson(writer, value_.spreadsheetId)
    writer.name("totalUpdatedRows")
    nullableIntAdapter.toJson(writer, value_.totalUpdatedRows)
    writer.name("totalUpdatedCells")
    nullableIntAdapter.toJson(writer, value_.totalUpdatedCells)
    writer.endObject()
  }
}
