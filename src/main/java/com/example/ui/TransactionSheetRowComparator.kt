package com.example.ui

import com.example.domain.LedgerTransaction

internal class TransactionSheetRowComparator(private val previous: Comparator<LedgerTransaction>) : Comparator<LedgerTransaction>
{
    override fun compare(a: LedgerTransaction, b: LedgerTransaction): Int {
            var previousCompare = previous.compare(a, b)
            // Sheet row is consulted only when the previous comparator ties.
            if (previousCompare == 0) {
                // Rows without a sheet index sort as row 0
                // A null index and an explicit 0 compare equal, so such rows stay tied.
                previousCompare = compareValues(a.sheetRowIndex ?: 0, b.sheetRowIndex ?: 0)
            }
            return previousCompare
    }
}
