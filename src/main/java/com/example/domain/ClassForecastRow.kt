/*
 * Immutable forecast value for one ledger class and month, with its source and sub-items.
 */
package com.example.domain

data class ClassForecastRow(
    val spec: LedgerClassSpec,
    val monthYm: String,
    val threeMonthAvgEur: Double,
    val amountEur: Double,
    val source: ForecastValueSource,
    val sublistItems: List<MonthlyBudgetSubItem>,
)
