/*
 * Immutable ledger filter choices whose defaults (empty sets, blank text, ALL, true) leave nothing
 * narrowed; activeFilterCount counts the groups changed from those defaults.
 */
package com.example.ui

import com.example.domain.LedgerCategory
import com.example.domain.TransactionPeriodFilterType

data class LedgerFilterState(
    val query: String = "",
    val selectedBanks: Set<String> = emptySet(),
    val selectedCategories: Set<LedgerCategory> = emptySet(),
    val selectedClasses: Set<String> = emptySet(),
    val flowType: FlowFilterType = FlowFilterType.ALL,
    val minAmountText: String = "",
    val maxAmountText: String = "",
    val periodType: TransactionPeriodFilterType = TransactionPeriodFilterType.ALL,
    val periodYear: Int = 2026,
    val periodQuarter: String = "2026-Q4",
    val periodMonthYm: String = "2026-11",
    val startDateIso: String = "",
    val endDateIso: String = "",
    val includeDiscontinued: Boolean = true,
) {
    /**
     * Counts filter groups, not fields: query text and the period year, quarter, month and date
     * strings are never counted, and min and max amount count once together. Example: one bank,
     * DEBIT flow and only a max amount give 3.
     */
    fun activeFilterCount(): Int {
        var count = 0
        if (selectedBanks.isNotEmpty()) count++
        if (selectedCategories.isNotEmpty()) count++
        if (selectedClasses.isNotEmpty()) count++
        if (flowType != FlowFilterType.ALL) count++
        if (minAmountText.isNotBlank() || maxAmountText.isNotBlank()) count++
        if (periodType != TransactionPeriodFilterType.ALL) count++
        if (!includeDiscontinued) count++
        return count
    }
}
