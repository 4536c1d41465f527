/*
 * Defines the Room row for one budget, keyed by className, and maps it to the domain BudgetTarget,
 * taking the category from LedgerTaxonomy.
 */
package com.example.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.domain.BudgetTarget
import com.example.domain.LedgerCategory
import com.example.domain.LedgerTaxonomy

@Entity(tableName = "budgets")
data class BudgetEntity(
    @PrimaryKey @ColumnInfo(name = "className") val className: String,
    @ColumnInfo(name = "budgetIn") val budgetIn: Double,
    @ColumnInfo(name = "budgetOut") val budgetOut: Double,
    @ColumnInfo(name = "isWatched") val isWatched: Boolean
) {
    /**
     * A className for which categoryForClass returns null falls back to LedgerCategory.ITEMS
     * rather than failing.
     */
    fun toDomain(): BudgetTarget = BudgetTarget(
        className = className,
        category = LedgerTaxonomy.categoryForClass(className) ?: LedgerCategory.ITEMS,
        budgetIn = budgetIn,
        budgetOut = budgetOut,
        isWatched = isWatched
    )
}
