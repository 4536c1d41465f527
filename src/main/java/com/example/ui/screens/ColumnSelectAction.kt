package com.example.ui.screens

import com.example.domain.SheetHeaderColumn

/**
 * Passes only the column letter to the callback, not the whole column.
 */
private class ColumnSelectAction(
    private val onSelectColumn: (String) -> Unit,
    private val col: SheetHeaderColumn,
) : () -> Unit {
    override fun invoke() {
        onSelectColumn(col.colLetter)
    }
}
