/*
 * Wraps another transaction comparator and breaks its ties by transaction id, so items it calls
 * equal still get a fixed order.
 */
package com.example.ui

import com.example.domain.LedgerTransaction

internal class TransactionIdComparator(private val previous: Comparator<LedgerTransaction>) : Comparator<LedgerTransaction>
{
    override fun compare(a: LedgerTransaction, b: LedgerTransaction): Int {
            val previousCompare = previous.compare(a, b)
            return if (previousCompare != 0) previousCompare else compareValues(
                a.id,
                b.id
            )
    }
}
