/*
 * Spreadsheet metadata model in which only spreadsheetId is required, while properties and sheets
 * default to null.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SpreadsheetMetadataResponse(
    val spreadsheetId: String,
    val properties: SpreadsheetProperties? = null,
    val sheets: List<SheetItem>? = null
)
