/*
 * Room data-access interface over the transactions table. It offers a live-updating newest-first
 * query, a count, and inserts. It deletes rows by id, by isLiveSheetRow value or all at once, and
 * updates both classification columns of one row.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    /**
     * Rows that share a dateIso come out with the higher id first.
     */
    @Query("SELECT * FROM transactions ORDER BY dateIso DESC, id DESC")
    fun observeAll(): Flow<List<TransactionEntity>>

    @Query("SELECT COUNT(*) FROM transactions")
    suspend fun count(): Int

    @Query("DELETE FROM transactions WHERE isLiveSheetRow = :isLive")
    suspend fun deleteByMode(isLive: Boolean)

    @Query("DELETE FROM transactions")
    suspend fun deleteAll()

    @Insert
    suspend fun insert(item: TransactionEntity): Long

    @Insert
    suspend fun insertAll(items: List<TransactionEntity>)

    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("UPDATE transactions SET className = :className, bankClassifier = :bankClassifier WHERE id = :id")
    suspend fun updateClassification(id: Long, className: String, bankClassifier: String)
}
