/*
 * Room row for dismissed_duplicates; pairKey is the primary key, so each key is unique.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dismissed_duplicates")
public data class DismissedDuplicateEntity(
  @PrimaryKey
  public val pairKey: String,
)
