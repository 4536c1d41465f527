package com.example.ui

import com.example.domain.LedgerTransaction

/**
 * Row order of the ledger list. Newest first is the order rows are stored in; the sorts are
 * stable, so rows that tie keep that order.
 */
enum class LedgerSortOrder(val label: String) {
    NEWEST_FIRST("Newest"),
    OLDEST_FIRST("Oldest"),
    LARGEST_FIRST("Largest"),
    SMALLEST_FIRST("Smallest");

    internal fun sort(rows: List<LedgerTransaction>): List<LedgerTransaction> {
        // Date, then sheet row, then id: the ledger's own chronological order.
        val chronological = TransactionIdComparator(
            TransactionSheetRowComparator(TransactionDateComparator())
        )
        // A row's amount is its larger side, as in the ledger's amount filter.
        return when (this) {
            NEWEST_FIRST -> rows.sortedWith(chronological.reversed())
            OLDEST_FIRST -> rows.sortedWith(chronological)
            LARGEST_FIRST -> rows.sortedByDescending { maxOf(it.debit, it.credit) }
            SMALLEST_FIRST -> rows.sortedBy { maxOf(it.debit, it.credit) }
        }
    }
}
