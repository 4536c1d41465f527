/*
 * Implements DismissedDuplicateDao on a RoomDatabase. Inserts go through a prebuilt insert adapter
 * inside a suspending write transaction. Key reads are re-run as a Flow whenever
 * dismissed_duplicates changes.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
    names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL",],
)
public class DismissedDuplicateDao_Impl(
  __db: RoomDatabase,
) : DismissedDuplicateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDismissedDuplicateEntity: EntityInsertAdapter<DismissedDuplicateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDismissedDuplicateEntity = object : EntityInsertAdapter<DismissedDuplicateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `dismissed_duplicates` (`pairKey`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: DismissedDuplicateEntity) {
        // SQLite parameter indexes start at 1, matching the single ? in the query.
        statement.bindText(1, entity.pairKey)
      }
    }
  }

  /**
   * The arguments mark the call as not read-only and run it inside a transaction.
   */
  public override suspend fun dismiss(entity: DismissedDuplicateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDismissedDuplicateEntity.insert(_connection, entity)
  }

  public override fun observeAllKeys(): Flow<List<String>> {
    val _sql: String = "SELECT pairKey FROM dismissed_duplicates"
    // false means no transaction; the table array tells Room which invalidations trigger a fresh
    // query and emission.
    return createFlow(__db, false, arrayOf("dismissed_duplicates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        buildList {
          while (_stmt.step()) {
            val _item: String
            _item = _stmt.getText(0)
            add(_item)
          }
        }
      } finally {
        // Closes the statement even when stepping or reading a column throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since pairKey is a plain String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
