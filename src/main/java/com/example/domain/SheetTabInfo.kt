package com.example.domain

/**
 * A tab of the spreadsheet.
 */
data class SheetTabInfo(
    val sheetId: Int,
    val title: String,
    val rowCount: Int = 0,
    val columnCount: Int = 0
)
