/*
 * Holds, as one immutable value, everything the Spendles screens read: preferences and sign-in
 * config, the chosen period, balances and totals, the ledger with its filter, sort order and
 * selection, budgets, review queues, insights, foresight projections and savings goals. Every
 * field has a default, so calling the constructor with no arguments gives a usable empty state
 * with isReady false. As a data class, it changes through copy() with named fields. That call
 * returns a new instance and leaves the old one as it was. Equality compares every field, so two
 * states with the same content are equal.
 */
package com.example.ui

import com.example.data.SpendlesPreferences
import com.example.domain.AccountBalanceSummary
import com.example.domain.BalanceMismatch
import com.example.domain.BudgetTarget
import com.example.domain.BudgetWatchAlert
import com.example.domain.CategoryForecastGroup
import com.example.domain.CategorySpendSlice
import com.example.domain.DuplicateSuggestion
import com.example.domain.EvaluatedSavingsGoal
import com.example.domain.ForesightMonthProjection
import com.example.domain.ForesightPlannedExpense
import com.example.domain.InsightCardModel
import com.example.domain.LedgerCategory
import com.example.domain.LedgerTransaction
import com.example.domain.PastCategoryComparisonGroup
import com.example.domain.SyncBannerState
import com.example.domain.TimePeriodPreset

/**
 * A nullable field holds null when there is nothing to show: no donut category picked, no deleted
 * transaction kept, no savings overview and no snackbar text. The custom range is stored as two
 * ISO date strings with fixed defaults. The forecast and past-budget month selectors start as
 * empty strings, with empty lists of choices. selectedTransactionIds is a Set, so adding the same
 * id twice still counts once. allTransactions and filteredTransactions are kept as separate lists
 * next to filterState and ledgerSortOrder.
 */
data class SpendlesUiState(
    val isReady: Boolean = false,
    val preferences: SpendlesPreferences = SpendlesPreferences(),
    val oauthConfig: com.example.data.FirebaseAppletConfig = com.example.data.FirebaseAppletConfig(),
    val syncBanner: SyncBannerState = SyncBannerState.SandboxDemo,
    val selectedPeriod: TimePeriodPreset = TimePeriodPreset.THIS_MONTH,
    val customStartIso: String = "2026-11-01",
    val customEndIso: String = "2026-11-30",
    val selectedDonutCategory: LedgerCategory? = null,
    
    // Balances and period totals
    val totalHouseholdBalance: Double = 0.0,
    val savingsDepositTotal: Double = 0.0,
    val periodIncome: Double = 0.0,
    val periodExpenses: Double = 0.0,
    val accountSummaries: List<AccountBalanceSummary> = emptyList(),
    
    val categorySlices: List<CategorySpendSlice> = emptyList(),
    val budgetAlerts: List<BudgetWatchAlert> = emptyList(),
    val trendPoints: List<TrendPoint> = emptyList(),
    val recentTransactions: List<LedgerTransaction> = emptyList(),
    
    // Full ledger lists
    val allTransactions: List<LedgerTransaction> = emptyList(),
    val filteredTransactions: List<LedgerTransaction> = emptyList(),
    val filterState: LedgerFilterState = LedgerFilterState(),
    val ledgerSortOrder: LedgerSortOrder = LedgerSortOrder.NEWEST_FIRST,
    val selectedTransactionIds: Set<Long> = emptySet(),
    val lastDeletedTransaction: LedgerTransaction? = null,
    
    val allBudgets: List<BudgetTarget> = emptyList(),
    val balanceMismatches: List<BalanceMismatch> = emptyList(),
    
    // Review queues
    val duplicateSuggestions: List<DuplicateSuggestion> = emptyList(),
    val csvTriage: CsvTriageUiState = CsvTriageUiState(),
    val manualDrafts: List<ManualTransactionDraft> = emptyList(),
    val isSavingManualDrafts: Boolean = false,
    
    // Insights
    val insights: List<InsightCardModel> = emptyList(),

    // Foresight - monthly projection
    val foresightProjections: List<ForesightMonthProjection> = emptyList(),
    val foresightPlannedExpenses: List<ForesightPlannedExpense> = emptyList(),

    // Foresight - category forecasts
    val selectableForecastMonths: List<String> = emptyList(),
    val selectedForecastMonthYm: String = "",
    val forecastGroups: List<CategoryForecastGroup> = emptyList(),

    // Foresight - past budget vs historic spending
    val availablePastBudgetMonths: List<String> = emptyList(),
    val selectedPastBudgetMonthYm: String = "",
    val pastMonthComparisons: List<PastCategoryComparisonGroup> = emptyList(),

    // Savings - overview and evaluated goals
    val savingsOverview: com.example.domain.SavingsOverviewSummary? = null,
    val evaluatedGoals: List<EvaluatedSavingsGoal> = emptyList(),
    
    val snackbarMessage: String? = null
)
