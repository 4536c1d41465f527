/*
 * All fields are nullable and default to null, so any subset may be absent.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BatchUpdateValuesResponse(
    val spreadsheetId: String? = null,
    val totalUpdatedRows: Int? = null,
    val totalUpdatedCells: Int? = null
)
