/*
 * Models a JSON reply carrying only an optional spreadsheetId, null when absent.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmptyResponse(
    val spreadsheetId: String? = null
)
