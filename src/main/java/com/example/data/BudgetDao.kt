package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BudgetDao {

    @Query("SELECT * FROM budgets ORDER BY className ASC")
    fun observeAll(): Flow<List<BudgetEntity>>

    /**
     * REPLACE deletes the row with the same key and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: BudgetEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<BudgetEntity>)

    /**
     * A count of zero lets callers detect an empty table.
     */
    @Query("SELECT COUNT(*) FROM budgets")
    suspend fun count(): Int

    /**
     * className is the primary key, so at most one row goes. An unknown name deletes nothing.
     */
    @Query("DELETE FROM budgets WHERE className = :className")
    suspend fun deleteByClassName(className: String)
}
