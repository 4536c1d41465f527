/*
 * Data class holding a spreadsheet title that defaults to null.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpreadsheetProperties(
    val title: String? = null
)
