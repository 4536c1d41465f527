/*
 * Holds one year's income, expenses and profit as a value row.
 */
package com.example.ui.screens

/**
 * Profit is stored as passed in, not computed from income and expenses.
 */
internal data class AnnualSummaryRow(
    val year: Int,
    val income: Double,
    val expenses: Double,
    val profit: Double
)
