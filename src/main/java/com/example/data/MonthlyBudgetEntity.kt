package com.example.data

import androidx.room.Entity
import com.example.domain.MonthlyBudgetRecord

/**
 * The composite key allows one budget per class per month, and REPLACE inserts overwrite the
 * existing one.
 */
@Entity(tableName = "monthly_budgets", primaryKeys = ["monthYm", "className"])
data class MonthlyBudgetEntity(
    val monthYm: String,
    val className: String,
    val amountEur: Double,
    val isManualOverride: Boolean = true
) {
    /**
     * Copies each field unchanged.
     */
    fun toDomain(): MonthlyBudgetRecord {
        return MonthlyBudgetRecord(
            monthYm = monthYm,
            className = className,
            amountEur = amountEur,
            isManualOverride = isManualOverride
        )
    }
}
