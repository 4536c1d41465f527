package com.example.ui

import com.example.domain.LedgerTransaction

internal class TransactionIdComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int{
            val previousCompare = previous.compare(a, b)
            // Falls back to id only when the previous comparator returns 0.
            return if (previousCompare != 0) previousCompare else compareValues(
                (a as LedgerTransaction).id,
                (b as LedgerTransaction).id
            )
    }
}
