/*
 * Room DAO for triage_rules: observeAll streams the whole table, and upsert replaces any
 * conflicting row.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TriageRuleDao {
    @Query("SELECT * FROM triage_rules")
    fun observeAll(): Flow<List<TriageRuleEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: TriageRuleEntity)
}
