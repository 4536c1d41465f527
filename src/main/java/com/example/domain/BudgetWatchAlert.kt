/*
 * Records spending against one class's outflow budget; utilizationRatio and isOverBudget are
 * stored as given, not derived here from spentOut and budgetOut.
 */
package com.example.domain

data class BudgetWatchAlert(
    val className: String,
    val category: LedgerCategory,
    val spentOut: Double,
    val budgetOut: Double,
    val utilizationRatio: Float,
    val isOverBudget: Boolean,
    val isWatched: Boolean,
)
