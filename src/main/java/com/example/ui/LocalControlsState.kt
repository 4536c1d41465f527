package com.example.ui

import com.example.domain.BudgetForecastEngine
import com.example.domain.GoalPoolBasis
import com.example.domain.LedgerCategory
import com.example.domain.LedgerTransaction
import com.example.domain.SyncBannerState
import com.example.domain.TimePeriodPreset

/** In-session UI selections of the screen. */
internal data class LocalControlsState(
    val selectedPeriod: TimePeriodPreset = TimePeriodPreset.THIS_MONTH,
    val customStartIso: String = "2026-11-01",
    val customEndIso: String = "2026-11-30",
    val selectedDonutCategory: LedgerCategory? = null,
    val filterState: LedgerFilterState = LedgerFilterState(),
    val ledgerSortOrder: LedgerSortOrder = LedgerSortOrder.NEWEST_FIRST,
    val selectedTransactionIds: Set<Long> = emptySet(),
    // The row deleted last, kept so the ledger can put it back.
    val lastDeletedTransaction: LedgerTransaction? = null,
    val selectedForecastMonthYm: String = BudgetForecastEngine.currentYearMonth(),
    val selectedPastBudgetMonthYm: String? = null,
    val goalPoolBasis: GoalPoolBasis = GoalPoolBasis.SAVINGS_POOL,
    val syncOverride: SyncBannerState? = null,
    val snackbarMessage: String? = null
)
