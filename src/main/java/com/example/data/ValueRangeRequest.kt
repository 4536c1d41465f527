/*
 * Request body serialized by Moshi: a range plus rows of values, majorDimension defaulting to
 * ROWS.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ValueRangeRequest(
    val range: String,
    val majorDimension: String = "ROWS",
    val values: List<List<Any>>
)
