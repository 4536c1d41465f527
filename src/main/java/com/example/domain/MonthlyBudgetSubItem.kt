/*
 * A titled euro amount tied to a class and a month.
 */
package com.example.domain

data class MonthlyBudgetSubItem(
    val id: Long = 0L,
    val monthYm: String,
    val className: String,
    val title: String,
    val amountEur: Double
)
