package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.domain.ForesightPlannedExpense

@Entity(tableName = "foresight_planned_expenses")
data class ForesightExpenseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val className: String,
    val targetMonthYm: String,
    val amount: Double,
    val isRecurringMonthly: Boolean
) {
    /**
     * Copies every column one-to-one, so a new column must be added here as well.
     */
    fun toDomain(): ForesightPlannedExpense =
        ForesightPlannedExpense(
            id = id,
            title = title,
            className = className,
            targetMonthYm = targetMonthYm,
            amount = amount,
            isRecurringMonthly = isRecurringMonthly
        )
}
