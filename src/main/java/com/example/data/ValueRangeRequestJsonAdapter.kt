/*
 * Converts ValueRangeRequest to and from JSON with Moshi. fromJson matches each field name to an
 * index in options and hands the string fields and the nested values list to child adapters
 * obtained from the Moshi instance. It then builds the object directly when majorDimension was
 * read, or through a cached reflective constructor so the default value applies when it was
 * absent. toJson writes the three fields in a fixed order. The cached constructor is the only
 * mutable state and is held in a volatile field.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ValueRangeRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ValueRangeRequest>() {
    /**
     * selectName returns indices 0, 1 and 2 in this order, so reordering the names breaks the when
     * branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("range", "majorDimension",
        "values")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "range")

    private val listOfListOfAnyAdapter: JsonAdapter<List<List<Any>>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java,
        Any::class.java)), emptySet(), "values")

    @Volatile
    private var constructorRef: Constructor<ValueRangeRequest>? = null

    public override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("ValueRangeRequest").append(')')
    }

    public override fun fromJson(reader: JsonReader): ValueRangeRequest {
        var range: String? = null
        var majorDimension: String? = null
        var values: List<List<Any>>? = null
        // A set bit 1 means majorDimension was not read and must take its default; every bit
        // starts set as -1.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    range = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("range",
                        "range", reader)
                }
                1 -> {
                    majorDimension = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("majorDimension", "majorDimension", reader)
                    // Clears bit 1: -1 and 0xfffffffd gives 0xfffffffd, marking majorDimension as
                    // supplied.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    values = listOfListOfAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "values", "values", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equal only when majorDimension was present, so the plain constructor can be used and the
        // cast cannot fail.
        if (mask0 == 0xfffffffd.toInt()) {
            return ValueRangeRequest(
                range = range ?: throw Util.missingProperty("range", "range", reader),
                majorDimension = majorDimension as String,
                values = values ?: throw Util.missingProperty("values", "values", reader)
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var constructorRef = this.constructorRef
            // Looked up on first use, then reused by later calls.
            if (constructorRef == null) {
                constructorRef = ValueRangeRequest::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = constructorRef
            }
            // Passing mask0 with bit 1 still set and a null majorDimension makes the constructor
            // substitute its default of ROWS.
            return constructorRef.newInstance(
                range ?: throw Util.missingProperty("range", "range", reader),
                majorDimension,
                values ?: throw Util.missingProperty("values", "values", reader),
                mask0,
                null
            )
        }
    }

    /**
     * Rejects null instead of writing a JSON null; a caller that needs null has to use nullSafe,
     * as the message says.
     */
    public override fun toJson(writer: JsonWriter, value_: ValueRangeRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("range")
        stringAdapter.toJson(writer, value_.range)

        writer.name("majorDimension")
        stringAdapter.toJson(writer, value_.majorDimension)

        writer.name("values")
        listOfListOfAnyAdapter.toJson(writer, value_.values)

        writer.endObject()
    }
}
