/*
 * Compares one class's stored budget with its actual spending and variance, in euros.
 */
package com.example.domain

data class PastClassComparisonRow(
    val spec: LedgerClassSpec,
    val storedBudgetEur: Double,
    val actualSpentEur: Double,
    val varianceEur: Double
)
