/*
 * Room data-access interface for the dismissed_duplicates table, which stores a pair key and
 * observes every stored key as a Flow.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
public interface DismissedDuplicateDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun dismiss(entity: DismissedDuplicateEntity)

  @Query("""
      SELECT pairKey FROM dismissed_duplicates
      """)
  public fun observeAllKeys(): Flow<List<String>>
}
