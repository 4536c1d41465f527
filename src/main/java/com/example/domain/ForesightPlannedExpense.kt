/*
 * Data record for one planned expense; id defaults to 0 and isRecurringMonthly to false.
 */
package com.example.domain

data class ForesightPlannedExpense(
    val id: Long = 0,
    val title: String,
    val className: String,
    val targetMonthYm: String,
    val amount: Double,
    val isRecurringMonthly: Boolean = false,
)
