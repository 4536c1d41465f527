/*
 * Converts EmptyResponse to and from a JSON object with one optional spreadsheetId key, passing
 * the value to Moshi's nullable String adapter. fromJson uses a bitmask to record whether the key
 * appeared, then calls either the primary constructor or a cached default-arguments constructor.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class EmptyResponseJsonAdapter(moshi: Moshi) : JsonAdapter<EmptyResponse>() {

  private val options: JsonReader.Options = JsonReader.Options.of("spreadsheetId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "spreadsheetId")

  @Volatile
  private var constructorRef: Constructor<EmptyResponse>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("EmptyResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): EmptyResponse {
    var spreadsheetId: String? = null
    // Bit 0 stays set until spreadsheetId is read.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
          -1 -> {
              reader.skipName()
              reader.skipValue()
          }

          0 -> {
              spreadsheetId = nullableStringAdapter.fromJson(reader)
              // Clearing bit 0 marks the key as present even when its value is JSON null: -1 and
              // ~1 gives -2.
              mask0 = mask0 and 1.inv()

          }
      }
    }
    reader.endObject()
    // A mask of -2 means the key was read, so no default is needed.
    return if (mask0 == 1.inv()) {
      EmptyResponse(
        spreadsheetId = spreadsheetId
      )
    } else {
      // Field was absent: use the synthetic default-arguments constructor so the default value applies
      val localConstructor = this.constructorRef ?:
          EmptyResponse::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // A mask0 of -1 keeps bit 0 set, which tells that constructor to use the default; the
      // trailing null fills the marker slot.
      localConstructor.newInstance(
          spreadsheetId,
          mask0,
          null
          )
    }  }

  override fun toJson(writer: JsonWriter, value_: EmptyResponse?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
    writer.name("spreadsheetId")
    nullableStringAdapter.toJson(writer, value_.spreadsheetId)
    writer.endObject()
  }
}
