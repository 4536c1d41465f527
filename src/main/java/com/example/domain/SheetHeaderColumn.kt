package com.example.domain

/**
 * A normalized header column of the source spreadsheet.
 */
data class SheetHeaderColumn(
    val colLetter: String,   // "B"
    val index: Int,
    val headerName: String,  // "Category"
    val sampleValue: String = ""
)
