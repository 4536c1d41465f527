/*
 * Implements ForesightDao over the `foresight_expenses` table with Room's connection API. One
 * insert adapter, built in init, serves both insert and insertAll. observeAll wraps its query in a
 * Flow that Room re-runs when that table changes, while deleteById and count each run one prepared
 * statement. Every hand-written query closes its statement in a finally block, so a failed step
 * still releases it.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Written in the form of the other generated DAOs. The table is `foresight_expenses`, the name
 * SpendlesDatabase_Impl creates, validates and tracks.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ForesightDao_Impl(
  __db: RoomDatabase,
) : ForesightDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfForesightExpenseEntity: EntityInsertAdapter<ForesightExpenseEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfForesightExpenseEntity = object :
        EntityInsertAdapter<ForesightExpenseEntity>() {
      // nullif turns an id of 0 into NULL so SQLite assigns a new key; REPLACE overwrites a row
      // with the same id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `foresight_expenses` (`id`,`title`,`className`,`targetMonthYm`,`amount`,`isRecurringMonthly`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Indexes 1 to 6 follow the column order in createQuery. The id is bound as is, and nullif
      // in the SQL turns 0 into a new key.
      protected override fun bind(statement: SQLiteStatement, entity: ForesightExpenseEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.className)
        statement.bindText(4, entity.targetMonthYm)
        statement.bindDouble(5, entity.amount)
        // SQLite has no boolean type, so the flag is stored as 1 or 0. observeAll reads any
        // non-zero value back as true.
        val _tmp: Int = if (entity.isRecurringMonthly) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
  }

  /**
   * The two flags make this a write inside a transaction. insertAndReturnId gives the row's id, so
   * an entity with id 0 gets back the key SQLite assigned.
   */
  public override suspend fun insert(item: ForesightExpenseEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfForesightExpenseEntity.insertAndReturnId(_connection, item)
  }

  /**
   * The whole list is written in one transaction through the same adapter. Rows sharing an id
   * replace each other.
   */
  public override suspend fun insertAll(items: List<ForesightExpenseEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfForesightExpenseEntity.insert(_connection, items)
  }

  public override fun observeAll(): Flow<List<ForesightExpenseEntity>> {
    val _sql: String = "SELECT * FROM foresight_expenses ORDER BY targetMonthYm ASC, id ASC"
    // The array names the table Room watches. Any write to it re-runs this block and emits a fresh
    // list, which is empty when the table has no rows.
    return createFlow(__db, false, arrayOf("foresight_expenses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are found by name because SELECT * follows the table's column order. A missing
        // column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
        val _columnIndexOfTargetMonthYm: Int = getColumnIndexOrThrow(_stmt, "targetMonthYm")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfIsRecurringMonthly: Int = getColumnIndexOrThrow(_stmt,
            "isRecurringMonthly")
        val _result: MutableList<ForesightExpenseEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpIsRecurringMonthly: Boolean = _stmt.getLong(_columnIndexOfIsRecurringMonthly).toInt() != 0
          val _item = ForesightExpenseEntity(_stmt.getLong(_columnIndexOfId),
              _stmt.getText(_columnIndexOfTitle), _stmt.getText(_columnIndexOfClassName),
              _stmt.getText(_columnIndexOfTargetMonthYm), _stmt.getDouble(_columnIndexOfAmount),
              _tmpIsRecurringMonthly)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM foresight_expenses WHERE id = ?"
    // An id with no row deletes nothing and raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM foresight_expenses"
    // A read-only query with no transaction. COUNT(*) returns one row; the 0 is only the fallback
    // if none comes back.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every field binds as long, text or double, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
