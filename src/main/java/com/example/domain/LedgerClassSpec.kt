/*
 * Describes a ledger class with its category, icon, default in and out budgets, a watched flag and
 * yearly history keyed by Int. Both soft colors come from the category, so classes in one category
 * share them.
 */
package com.example.domain

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class LedgerClassSpec(
    val className: String,
    val category: LedgerCategory,
    val icon: ImageVector,
    val defaultBudgetIn: Double = 0.0,
    val defaultBudgetOut: Double = 0.0,
    val defaultWatched: Boolean = false,
    val annualHistory: Map<Int, Double> = emptyMap()
) {
    val softIconColor: Color
        get() = category.softIconColor

    val softBackgroundColor: Color
        get() = category.softBackgroundColor
}
