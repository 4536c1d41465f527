/*
 * Reads and writes DriveUserInfo as a JSON object with the keys displayName and emailAddress. One
 * shared nullable String adapter decodes and encodes both. fromJson clears bit 1 of mask0 for
 * displayName and bit 2 for emailAddress. Only when both were seen does it call the constructor
 * directly; otherwise it uses a reflective constructor cached in constructorRef so Kotlin fills
 * defaults for the absent fields.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DriveUserInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DriveUserInfo>() {
    /**
     * Index 0 is displayName and 1 is emailAddress, matching the when branches and the mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("displayName", "emailAddress")

    /**
     * One instance serves both string fields in fromJson and toJson.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "displayName")

    @Volatile
    private var constructorRef: Constructor<DriveUserInfo>? = null

    /**
     * 35 is the exact length: 21 for the prefix, 13 for DriveUserInfo and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("DriveUserInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): DriveUserInfo {
        var displayName: String? = null
        var emailAddress: String? = null

        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    // Unknown keys are skipped together with their values so the loop stays
                    // aligned on names.
                    reader.skipValue()
                }

                0 -> {
                    displayName = nullableStringAdapter.fromJson(reader)

                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    emailAddress = nullableStringAdapter.fromJson(reader)

                    mask0 = mask0 and 2.inv()
                }

                else -> {}
            }
        }
        reader.endObject()
        // Example: {"emailAddress":"x"} clears only bit 2, giving -3 instead of -4 (3.inv()). The
        // reflective path then runs with bit 1 set, and displayName takes its default.
        return if (mask0 == 3.inv()) {
            DriveUserInfo(
                displayName = displayName,
                emailAddress = emailAddress,
            )
        } else {
            // The signature is two Strings, the int mask, then the DefaultConstructorMarker, which
            // newInstance below receives as null.
            val localConstructor: Constructor<DriveUserInfo> = this.constructorRef ?:
                    DriveUserInfo::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        Int::class.java,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    )
                    .also { this.constructorRef = it }
            localConstructor.newInstance(displayName, emailAddress, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: DriveUserInfo?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both names are always written, in this order, whether or not their values are null.
        writer.beginObject()
        writer.name("displayName")
        nullableStringAdapter.toJson(writer, value_.displayName)
        writer.name("emailAddress")
        nullableStringAdapter.toJson(writer, value_.emailAddress)
        writer.endObject()
    }
}
