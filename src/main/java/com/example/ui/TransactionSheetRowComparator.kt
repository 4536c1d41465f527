package com.example.ui

import com.example.domain.LedgerTransaction

internal class TransactionSheetRowComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int{
            var previousCompare = previous.compare(a, b)
            // Sheet row is consulted only when the previous comparator ties.
            if (previousCompare == 0) {
                // Rows without a sheet index sort as row 0
                val sheetRowIndex = (a as LedgerTransaction).sheetRowIndex
                val comparable = if (sheetRowIndex != null) sheetRowIndex else 0
                val sheetRowIndex1 = (b as LedgerTransaction).sheetRowIndex
                // A null index and an explicit 0 compare equal, so such rows stay tied.
                previousCompare = compareValues(
                    comparable,
                    if (sheetRowIndex1 != null) sheetRowIndex1 else 0
                )
            }
            return previousCompare
    }
}
