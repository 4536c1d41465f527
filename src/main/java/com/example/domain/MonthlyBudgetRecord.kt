/*
 * One euro budget for a class in a month, manual by default.
 */
package com.example.domain

data class MonthlyBudgetRecord(
    val monthYm: String,
    val className: String,
    val amountEur: Double,
    val isManualOverride: Boolean = true
)
