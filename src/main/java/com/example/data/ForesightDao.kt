/*
 * Room data access for planned expenses. observeAll emits a fresh list on each table change,
 * ordered by the month string, then id. Both inserts overwrite any row with the same id, and
 * insert returns the row id.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ForesightDao {

    @Query("SELECT * FROM foresight_planned_expenses ORDER BY targetMonthYm ASC, id ASC")
    fun observeAll(): Flow<List<ForesightExpenseEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ForesightExpenseEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ForesightExpenseEntity>)

    @Query("DELETE FROM foresight_planned_expenses WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT COUNT(*) FROM foresight_planned_expenses")
    suspend fun count(): Int
}
