/*
 * Describes a sheet and an index span; dimension defaults to ROWS when no value is given.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DimensionRange(
    val sheetId: Int,
    val dimension: String = "ROWS",
    val startIndex: Int,
    val endIndex: Int
)
