/*
 * Room data access for the savings_goals table, offering a live sorted stream, single-row reads,
 * inserts, updates and deletes by id, and an update that changes the allocation only.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SavingsGoalDao {

    /**
     * Open goals come first, because false sorts as 0. Goals with a dueMonth come before those
     * without one, then earliest dueMonth, then largest target, then title.
     */
    @Query("SELECT * FROM savings_goals ORDER BY isClosed ASC, dueMonth IS NULL, dueMonth ASC, targetAmountEur DESC, title ASC")
    fun observeAll(): Flow<List<SavingsGoalEntity>>

    @Query("SELECT * FROM savings_goals WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): SavingsGoalEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: SavingsGoalEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<SavingsGoalEntity>)

    @Update
    suspend fun update(item: SavingsGoalEntity)

    @Query("DELETE FROM savings_goals WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT COUNT(*) FROM savings_goals")
    suspend fun count(): Int

    /**
     * Writes only allocatedAmountEur. If no row has this id, nothing changes.
     */
    @Query("UPDATE savings_goals SET allocatedAmountEur = :allocatedAmountEur WHERE id = :id")
    suspend fun updateAllocation(
        id: Long,
        allocatedAmountEur: Double,
    )
}
