/*
 * Orders transactions by their dateIso text; ISO dates written in one format sort chronologically
 * as plain strings.
 */
package com.example.ui

import com.example.domain.LedgerTransaction

internal class TransactionDateComparator : Comparator<LedgerTransaction>
{
    override fun compare(a: LedgerTransaction, b: LedgerTransaction): Int {
            return compareValues(
                a.dateIso,
                b.dateIso
            )
    }
}
