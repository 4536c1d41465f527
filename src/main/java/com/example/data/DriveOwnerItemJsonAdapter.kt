/*
 * Reads and writes DriveOwnerItem as a JSON object with the one key displayName, using Moshi's
 * String adapter for its value. fromJson records in bit 1 of mask0 whether the key appeared. If it
 * is missing, the object is built through a reflective constructor cached in constructorRef, so
 * Kotlin applies the declared default.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DriveOwnerItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DriveOwnerItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("displayName")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "displayName")

    /**
     * Looked up on the first object without displayName and kept for later reads.
     */
    @Volatile
    private var constructorRef: Constructor<DriveOwnerItem>? = null

    /**
     * 36 is the exact length: 21 for the prefix, 14 for DriveOwnerItem and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("DriveOwnerItem").append(')')
    }

    override fun fromJson(reader: JsonReader): DriveOwnerItem {
        var displayName: String? = null

        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys and their values, however deeply nested, are consumed and
                    // dropped.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    displayName = nullableStringAdapter.fromJson(reader)

                    mask0 = mask0 and 1.inv()
                }

                else -> {}
            }
        }
        reader.endObject()
        // Example: {"displayName":null} yields -2 and the direct constructor with null. {} yields
        // -1 and the reflective constructor, whose declared default is also null.
        return if (mask0 == 1.inv()) {
            DriveOwnerItem(displayName)
        } else {
            val localConstructor: Constructor<DriveOwnerItem> = this.constructorRef ?:
                    DriveOwnerItem::class.java.getDeclaredConstructor(
                        String::class.java,
                        Int::class.java,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    )
                    .also { this.constructorRef = it }
            // The trailing null fills the DefaultConstructorMarker slot of the default-arguments
            // constructor.
            localConstructor.newInstance(displayName, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: DriveOwnerItem?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The key is written on every call, including when displayName is null.
        writer.beginObject()
        writer.name("displayName")
        nullableStringAdapter.toJson(writer, value_.displayName)
        writer.endObject()
    }
}
