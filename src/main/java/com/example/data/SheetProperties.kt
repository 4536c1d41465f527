/*
 * Holds a sheet's id, title and optional grid size, each with a default.
 */
package com.example.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SheetProperties(
    val sheetId: Int = 0,
    val title: String = "",
    val gridProperties: SheetGridProperties? = null
)
