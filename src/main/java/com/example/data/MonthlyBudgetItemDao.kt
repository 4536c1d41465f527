/*
 * Declares Room access to monthly_budget_items, whose rows carry their own id. insert returns the
 * new row id, deletes go by that id or by month-and-class pair, and observeAll streams rows
 * ordered by month, class and title.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MonthlyBudgetItemDao {
    /**
     * No conflict strategy is set, so Room's default abort applies if a row clashes with an
     * existing one.
     */
    @Insert
    suspend fun insert(item: MonthlyBudgetItemEntity): Long

    @Query("DELETE FROM monthly_budget_items WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM monthly_budget_items ORDER BY monthYm DESC, className ASC, title ASC")
    fun observeAll(): Flow<List<MonthlyBudgetItemEntity>>

    @Query("DELETE FROM monthly_budget_items WHERE monthYm = :monthYm AND className = :className")
    suspend fun deleteForClassMonth(monthYm: String, className: String)
}
