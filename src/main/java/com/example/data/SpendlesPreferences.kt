package com.example.data

import com.example.domain.GoalSortOrder
import com.example.domain.SheetColumnMapping
import com.example.domain.TransactionFilterKey

/**
 * Every field has a default, so SpendlesPreferences() is a complete value. copy() changes single
 * fields, and equality compares all fields, with the pinned filters compared as a set regardless
 * of order.
 */
data class SpendlesPreferences(
    val spreadsheetId: String = "",
    val spreadsheetTitle: String = "",
    val sheetTabName: String = "Transactions",
    val isLiveMode: Boolean = false,
    val lastSyncEpochMs: Long = 0,
    val signedInEmail: String = "",
    val signedInName: String = "",
    val safetyBufferEur: Double = 5000.0,
    val foresightIncomeOverride: Double = 8700.0,
    val foresightBaselineExpensesOverride: Double = 3546.0,
    val otaSourceUrl: String = "",
    val autoCheckOtaOnLaunch: Boolean = true,
    val lastOtaCheckEpochMs: Long = 0L,
    val liveWebDomainUrl: String = "",
    val pinnedTransactionFilters: Set<TransactionFilterKey> = setOf(
        TransactionFilterKey.BANK,
        TransactionFilterKey.CREDIT_DEBIT,
        TransactionFilterKey.PERIOD,
    ),
    val hasSeededGoals: Boolean = false,
    val columnMapping: SheetColumnMapping = SheetColumnMapping(),
    // Budgets and Goals screens: budget classes whose unspent limit rolls over, goal ids whose
    // ready-to-spend suggestion was dismissed, and the order the goals are listed in.
    val budgetRolloverClasses: Set<String> = emptySet(),
    val dismissedGoalSuggestions: Set<Long> = emptySet(),
    val goalSortOrder: GoalSortOrder = GoalSortOrder.DEFAULT,
)
