/*
 * Data class with read-only fields for one month's projected income and expenses, net change, two
 * ending balances, a below-buffer flag and its planned expense items.
 */
package com.example.domain

data class ForesightMonthProjection(
    val monthYm: String,
    val monthLabel: String,
    val projectedIncome: Double,
    val projectedBaselineExpenses: Double,
    val customPlannedExpenses: Double,
    val netChange: Double,
    val endingBalance: Double,
    val baselineOnlyEndingBalance: Double,
    val belowSafetyBuffer: Boolean,
    val customItems: List<ForesightPlannedExpense>,
)
