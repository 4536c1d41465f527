package com.example.ui

import com.example.domain.LedgerTransaction

internal class TransactionDateComparator<T> : Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int{
            // Orders transactions by dateIso; compareValues places null before any value.
            return compareValues(
                (a as LedgerTransaction).dateIso,
                (b as LedgerTransaction).dateIso
            )
    }
}
