/*
 * Groups class comparison rows under a category, with stored budget and actual totals.
 */
package com.example.domain

data class PastCategoryComparisonGroup(
    val category: LedgerCategory,
    val storedBudgetTotalEur: Double,
    val actualTotalEur: Double,
    val classes: List<PastClassComparisonRow>
)
