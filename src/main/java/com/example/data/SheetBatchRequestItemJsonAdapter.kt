/*
 * Converts SheetBatchRequestItem to and from JSON for Moshi, handing its single deleteDimension
 * property to a nested adapter obtained from the Moshi instance. While reading, a bit mask records
 * whether the property appeared. If it did, the primary constructor is used; otherwise a cached
 * reflective constructor receives the mask so Kotlin applies the default. Writing always names the
 * property and passes its value to the nested adapter.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SheetBatchRequestItemJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SheetBatchRequestItem>() {
  private val options: JsonReader.Options = JsonReader.Options.of("deleteDimension")

  private val nullableDeleteDimensionRequestAdapter: JsonAdapter<DeleteDimensionRequest?> =
      moshi.adapter(DeleteDimensionRequest::class.java, emptySet(), "deleteDimension")

  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SheetBatchRequestItem").append(')')
  }

  public override fun fromJson(reader: JsonReader): SheetBatchRequestItem {
    var deleteDimension: DeleteDimensionRequest? = null
    // Bit 0 starts set (-1) and is cleared once deleteDimension is read; all other bits stay set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          deleteDimension = nullableDeleteDimensionRequestAdapter.fromJson(reader)
          mask0 = mask0 and (0x00000001).inv()
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown fields are skipped, so extra JSON keys do not fail parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffe is -1 with bit 0 cleared, so this holds only when deleteDimension was present,
    // even with a null value.
    if (mask0 == 0xfffffffe.toInt()   ) {
      return SheetBatchRequestItem(
          deleteDimension = deleteDimension,
      )
    } else {
      // When the property is absent, the synthetic constructor taking the value, the mask and a
      // marker applies the default for each set bit. It is looked up once and then cached.
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<SheetBatchRequestItem> =
          this.constructorRef ?:
          SheetBatchRequestItem::class.java.getDeclaredConstructor(
          DeleteDimensionRequest::class.java,
          Integer.TYPE,
          Util.DEFAULT_CONSTRUCTOR_MARKER,
          ).also { this.constructorRef = it }
      return localConstructor.newInstance(
          deleteDimension,
          mask0,
          null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: SheetBatchRequestItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deleteDimension")
    nullableDeleteDimensionRequestAdapter.toJson(writer, value_.deleteDimension)
    writer.endObject()
  }

  /**
   * Volatile so a constructor cached by one thread is visible to others; a race only repeats the
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<SheetBatchRequestItem>? = null
}
