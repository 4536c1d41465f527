/*
 * Maps each ledger field to a sheet column letter, with defaults running A through H and the
 * header in row 1.
 */
package com.example.domain

data class SheetColumnMapping(
    val dateCol: String = "A",
    val categoryFormulaCol: String = "B",
    val bankCol: String = "C",
    val classCol: String = "D",
    val detailsCol: String = "E",
    val creditCol: String = "F",
    val debitCol: String = "G",
    val balanceCol: String = "H",
    val headerRowNumber: Int = 1
)
