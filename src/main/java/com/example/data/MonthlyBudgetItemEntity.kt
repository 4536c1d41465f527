package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.domain.MonthlyBudgetSubItem

@Entity(tableName = "monthly_budget_items")
public data class MonthlyBudgetItemEntity(
  @PrimaryKey(autoGenerate = true)
  public val id: Long = 0L,
  public val monthYm: String,
  public val className: String,
  public val title: String,
  public val amountEur: Double,
) {
  public fun toDomain(): MonthlyBudgetSubItem = MonthlyBudgetSubItem(
    id = id,
    monthYm = monthYm,
    className = className,
    title = title,
    amountEur = amountEur,
  )
}
