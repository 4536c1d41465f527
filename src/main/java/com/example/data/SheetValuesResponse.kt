/*
 * Holds the range, major dimension and string rows of a values response, all optional.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SheetValuesResponse(
    val range: String? = null,
    val majorDimension: String? = null,
    val values: List<List<String>>? = null
)
