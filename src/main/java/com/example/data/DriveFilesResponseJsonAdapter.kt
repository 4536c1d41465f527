/*
 * Reads and writes DriveFilesResponse as a JSON object with the single key files. The list is
 * decoded and encoded through an adapter for List<DriveFileItemDto>. fromJson records in bit 1 of
 * mask0 whether files appeared. If it did, the constructor is called directly; otherwise a
 * reflective constructor, cached after first use, lets Kotlin apply the default for files.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DriveFilesResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DriveFilesResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("files")
    private val nullableListOfDriveFileItemDtoAdapter: JsonAdapter<List<DriveFileItemDto>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, DriveFileItemDto::class.java), emptySet(), "files")
    /**
     * Resolved on the first object that lacks files and reused after that.
     */
    @Volatile
    private var constructorRef: Constructor<DriveFilesResponse>? = null

    /**
     * 40 is the exact length: 21 for the prefix, 18 for DriveFilesResponse and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("DriveFilesResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): DriveFilesResponse {
        var files: List<DriveFileItemDto>? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed with their whole values, nested or not, and
                    // dropped.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A JSON null also clears the bit, so null is passed explicitly instead of the
                    // default.
                    files = nullableListOfDriveFileItemDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }

                else -> {}
            }
        }
        reader.endObject()
        // Example: {"files":[]} gives -1 and 1.inv() = -2, equal to 1.inv(), so the direct path
        // runs. {} leaves -1 and takes the reflective path with the default bit set.
        return if (mask0 == 1.inv()) {
            DriveFilesResponse(files)
        } else {
            val localConstructor: Constructor<DriveFilesResponse> = this.constructorRef ?:
                DriveFilesResponse::class.java.getDeclaredConstructor(
                        List::class.java,
                        Int::class.java,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    )
                    .also { this.constructorRef = it }
            // The arguments are the list, the mask and null for the DefaultConstructorMarker slot.
            localConstructor.newInstance(files, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: DriveFilesResponse?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // files is written on every call, even when its value is null.
        writer.beginObject()
        writer.name("files")
        nullableListOfDriveFileItemDtoAdapter.toJson(writer, value_.files)
        writer.endObject()
    }
}
