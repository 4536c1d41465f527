/*
 * Reads and writes DriveFileItemDto as a JSON object with the keys id, name, modifiedTime and
 * owners. fromJson walks the object once and hands each known key to a typed Moshi adapter. For
 * every key it sees, it clears that key's bit in mask0. When all four keys arrived, the
 * constructor is called directly. Otherwise a reflective constructor that takes the mask is looked
 * up once, kept in constructorRef, and used so Kotlin fills defaults for the missing parameters.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DriveFileItemDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DriveFileItemDto>() {
    /**
     * The key order fixes the indices selectName returns: 0 id, 1 name, 2 modifiedTime, 3 owners.
     * Reordering it means renumbering the when branches and the mask bits together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "modifiedTime", "owners")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "modifiedTime")
    private val nullableListOfDriveOwnerItemAdapter: JsonAdapter<List<DriveOwnerItem>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                DriveOwnerItem::class.java
            ), emptySet(), "owners"
        )
    /**
     * Filled on the first read that lacks some key and reused afterwards; volatile so a reference
     * stored by one thread is seen by others.
     */
    @Volatile
    private var constructorRef: Constructor<DriveFileItemDto>? = null

    /**
     * The capacity of 38 is the exact length: 21 for the prefix, 16 for DriveFileItemDto and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("DriveFileItemDto").append(')')
    }

    override fun fromJson(reader: JsonReader): DriveFileItemDto {
        var id: String? = null
        var name: String? = null
        var modifiedTime: String? = null
        var owners: List<DriveOwnerItem>? = null
        // All bits start set and each key read clears its own bit, so an object with all four keys
        // ends at 15.inv(), which is -16.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName gives -1 for names not in options; both the name and its whole
                    // value must be consumed to leave the reader on the next key.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null for id fails here with the JsonDataException from
                    // Util.unexpectedNull, while a missing id leaves the variable null and its bit
                    // set.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "id", "id",
                        reader
                    )
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "name", "name",
                        reader
                    )
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    // A JSON null is accepted and still clears the bit, so an explicit null is
                    // passed as-is rather than replaced by the default.
                    modifiedTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    owners = nullableListOfDriveOwnerItemAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }

                else -> {}
            }
        }
        reader.endObject()
        // Example: {"id":"a","name":"b"} gives -1 and 1.inv() and 2.inv() = -4, not -16, so the
        // reflective path runs with bits 4 and 8 still set, asking for defaults of modifiedTime
        // and owners.
        return if (mask0 == 15.inv()) {
            DriveFileItemDto(id as String, name as String, modifiedTime, owners)
        } else {
            // This parameter list matches the Kotlin default-arguments constructor: the four
            // fields, the int mask, then a DefaultConstructorMarker slot.
            val localConstructor: Constructor<DriveFileItemDto> = this.constructorRef ?:
                    DriveFileItemDto::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        List::class.java,
                        Int::class.java,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    )
                    .also { this.constructorRef = it }
            // The trailing null fills the marker slot; mask0 tells the constructor which
            // parameters to replace with defaults.
            localConstructor.newInstance(id, name, modifiedTime, owners, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: DriveFileItemDto?): Unit {
        // Only non-null values are handled here, so writing a nullable value needs the nullSafe()
        // wrapper.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All four names are written every time in this fixed order, whatever was present when the
        // object was read.
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("modifiedTime")
        nullableStringAdapter.toJson(writer, value_.modifiedTime)
        writer.name("owners")
        nullableListOfDriveOwnerItemAdapter.toJson(writer, value_.owners)
        writer.endObject()
    }
}
