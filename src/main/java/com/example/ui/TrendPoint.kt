/*
 * One labelled trend point holding an outgoing expense amount and an incoming income amount.
 */
package com.example.ui

data class TrendPoint(
    val label: String,
    val expenseOut: Double,
    val incomeIn: Double
)
