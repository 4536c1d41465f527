/*
 * Declares the Room queries for the monthly_budgets table, where each row is keyed by month and
 * class name. Inserts replace any row with the same key, reads come back as a live Flow, and
 * deletes target one month-and-class pair.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MonthlyBudgetDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: MonthlyBudgetEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MonthlyBudgetEntity>)

    @Query("SELECT * FROM monthly_budgets ORDER BY monthYm DESC, className ASC")
    fun observeAll(): Flow<List<MonthlyBudgetEntity>>

    @Query("SELECT COUNT(*) FROM monthly_budgets")
    suspend fun count(): Int

    @Query("DELETE FROM monthly_budgets WHERE monthYm = :monthYm AND className = :className")
    suspend fun deleteForClassMonth(monthYm: String, className: String)
}
