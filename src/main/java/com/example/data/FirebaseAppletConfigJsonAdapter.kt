/*
 * Converts between a JSON object and FirebaseAppletConfig using Moshi's streaming reader and
 * writer. fromJson matches keys against a fixed name table and reads every value through one
 * shared String adapter. It clears one bit of a mask for each field it sees. When all nine fields
 * arrive it calls the primary constructor. Otherwise it passes the mask to Kotlin's
 * default-arguments constructor, which is looked up by reflection once and kept in constructorRef,
 * so absent fields take their declared defaults. toJson writes the same nine fields in the same
 * order as the name table.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class FirebaseAppletConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FirebaseAppletConfig>() {
    /**
     * The position of each name here is the index selectName returns, and that index picks the
     * branch below and the mask bit it clears (index n clears bit n).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("projectId",
            "appId", "apiKey", "authDomain", "storageBucket", "messagingSenderId",
            "measurementId", "oAuthClientId", "recaptchaSiteKey")

    /**
     * All nine fields are plain strings, so one adapter serves them all; a JSON null comes back as
     * null, which each branch turns into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "projectId")

    /**
     * Filled on the first parse that lacks a field and reused afterwards; volatile makes the
     * stored reference visible across threads, though two threads may each look it up before
     * either stores it.
     */
    @Volatile
    private var constructorRef: Constructor<FirebaseAppletConfig>? = null

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("FirebaseAppletConfig").append(')') }

    override fun fromJson(reader: JsonReader): FirebaseAppletConfig {
        var projectId: String? = null
        var appId: String? = null
        var apiKey: String? = null
        var authDomain: String? = null
        var storageBucket: String? = null
        var messagingSenderId: String? = null
        var measurementId: String? = null
        var oAuthClientId: String? = null
        var recaptchaSiteKey: String? = null
        // Starts with every bit set; each field read clears its own bit, so any bit still set
        // among the low nine marks a field the JSON lacked.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in the options table are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null is rejected with JsonDataException rather than replaced by
                    // a default; a repeated key just overwrites the earlier value, and its bit is
                    // already clear.
                    projectId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("projectId",
                            "projectId", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId",
                            "appId", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    apiKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiKey",
                            "apiKey", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    authDomain = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("authDomain", "authDomain", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    storageBucket = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("storageBucket", "storageBucket", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    messagingSenderId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("messagingSenderId", "messagingSenderId",
                            reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    measurementId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("measurementId", "measurementId", reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    oAuthClientId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("oAuthClientId", "oAuthClientId", reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    recaptchaSiteKey = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("recaptchaSiteKey", "recaptchaSiteKey",
                            reader)
                    mask0 = mask0 and 0x100.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // All nine properties were present, so the primary constructor can be used directly.
        if (mask0 == 0xfffffe00.toInt()) {
            return FirebaseAppletConfig(
                projectId = projectId!!,
                appId = appId!!,
                apiKey = apiKey!!,
                authDomain = authDomain!!,
                storageBucket = storageBucket!!,
                messagingSenderId = messagingSenderId!!,
                measurementId = measurementId!!,
                oAuthClientId = oAuthClientId!!,
                recaptchaSiteKey = recaptchaSiteKey!!
            )
        } else {
            // Example: with only projectId and appId present, mask0 is -1 with bits 0 and 1
            // cleared, that is 0xfffffffc, which differs from 0xfffffe00, so this path runs and
            // bits 2 to 8 tell the constructor to use defaults for the other seven parameters.
            @Suppress("UNCHECKED_CAST")
            this.constructorRef =
                (this.constructorRef ?: FirebaseAppletConfig::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
            // Arguments follow the declared parameter order, then the mask, then null for the
            // marker parameter; fields that were absent are passed as null and replaced by their
            // defaults.
            return constructorRef!!.newInstance(
                projectId,
                appId,
                apiKey,
                authDomain,
                storageBucket,
                messagingSenderId,
                measurementId,
                oAuthClientId,
                recaptchaSiteKey,
                mask0,
                null
            )
        }
    }

    /**
     * Writes every field whatever its value, so the output always has all nine keys in table
     * order.
     */
    override fun toJson(writer: JsonWriter, value_: FirebaseAppletConfig?) {
        // Nullable values must go through nullSafe(); this adapter accepts only non-null values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("projectId")
        stringAdapter.toJson(writer, value_.projectId)
        writer.name("appId")
        stringAdapter.toJson(writer, value_.appId)
        writer.name("apiKey")
        stringAdapter.toJson(writer, value_.apiKey)
        writer.name("authDomain")
        stringAdapter.toJson(writer, value_.authDomain)
        writer.name("storageBucket")
        stringAdapter.toJson(writer, value_.storageBucket)
        writer.name("messagingSenderId")
        stringAdapter.toJson(writer, value_.messagingSenderId)
        writer.name("measurementId")
        stringAdapter.toJson(writer, value_.measurementId)
        writer.name("oAuthClientId")
        stringAdapter.toJson(writer, value_.oAuthClientId)
        writer.name("recaptchaSiteKey")
        stringAdapter.toJson(writer, value_.recaptchaSiteKey)
        writer.endObject()
    }
}
