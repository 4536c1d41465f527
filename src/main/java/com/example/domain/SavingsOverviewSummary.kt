/*
 * Carries one immutable snapshot of euro savings figures, from ledger deposits and withdrawals to
 * cash above a buffer, goal pool allocation and foresight balances.
 */
package com.example.domain

/**
 * No field has a default, so every figure must be supplied, and only latestSavingsTx may be null.
 */
data class SavingsOverviewSummary(
    val rawLedgerSavingsEur: Double,
    val completedGoalsSpentEur: Double,
    val availableSavedPoolEur: Double,
    val savingsTxCount: Int,
    val totalSavingsDepositsEur: Double,
    val totalSavingsWithdrawalsEur: Double,
    val avgMonthlySavedEur: Double,
    val latestSavingsTx: LedgerTransaction?,
    val liquidAccountCashEur: Double,
    val freeCashAboveBufferEur: Double,
    val activePoolBasis: GoalPoolBasis,
    val activeFinitePoolEur: Double,
    val totalAllocatedToActiveGoalsEur: Double,
    val unallocatedFinitePoolEur: Double,
    val avgMonthlyForesightSurplusEur: Double,
    val minForesightEndingBalanceEur: Double
)
