/*
 * Stores and reads monthly budget items in the monthly_budget_items SQLite table through Room.
 * Writes go through performSuspending, which runs each insert or delete on a writable connection
 * inside a transaction. observeAll instead returns a Flow from createFlow, which re-runs its query
 * whenever the table changes. One insert adapter is built in init and shared by every insert,
 * while each query or delete prepares its own statement and always closes it.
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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MonthlyBudgetItemDao_Impl(
  __db: RoomDatabase,
) : MonthlyBudgetItemDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMonthlyBudgetItemEntity:
      EntityInsertAdapter<MonthlyBudgetItemEntity>

  init {
    this.__db = __db
    // The adapter is built once here and reused by every insert call, so the SQL text is defined
    // in one place.
    this.__insertAdapterOfMonthlyBudgetItemEntity = object :
        EntityInsertAdapter<MonthlyBudgetItemEntity>() {
      // nullif turns an id of 0 into NULL so SQLite assigns a new key. Any other id that is
      // already taken fails on the conflict (ABORT), as the interface's @Insert declares.
      protected override fun createQuery(): String =
          "INSERT INTO `monthly_budget_items` (`id`,`monthYm`,`className`,`title`,`amountEur`) VALUES (nullif(?, 0),?,?,?,?)"

      // Bind slots 1 to 5 follow the column order in createQuery. The id is bound as-is, and
      // nullif in the SQL deals with the 0 case.
      protected override fun bind(statement: SQLiteStatement, entity: MonthlyBudgetItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.monthYm)
        statement.bindText(3, entity.className)
        statement.bindText(4, entity.title)
        statement.bindDouble(5, entity.amountEur)
      }
    }
  }

  /**
   * insertAndReturnId returns the row id SQLite assigned. For example, an entity with id 0 gets
   * the next free key, and that key is the Long returned.
   */
  public override suspend fun insert(item: MonthlyBudgetItemEntity): Long {
    // The false argument asks for a writable connection and the true argument runs the block in a
    // transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfMonthlyBudgetItemEntity.insertAndReturnId(_connection,
          item)
      _result
    }
  }

  public override fun observeAll(): Flow<List<MonthlyBudgetItemEntity>> {
    // monthYm is compared as text and sorted descending, then className and title ascending within
    // each month.
    val _sql: String = "SELECT * FROM monthly_budget_items ORDER BY monthYm DESC, className ASC, title ASC"
    // The block runs again each time monthly_budget_items is invalidated, and each run emits a
    // complete new list rather than a change set.
    return createFlow(__db, false, arrayOf("monthly_budget_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A missing column throws here, so a schema mismatch fails instead of reading the wrong
        // column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMonthYm: Int = getColumnIndexOrThrow(_stmt, "monthYm")
        val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAmountEur: Int = getColumnIndexOrThrow(_stmt, "amountEur")
        val _result: MutableList<MonthlyBudgetItemEntity> = mutableListOf()
        // step() moves forward one row per call, so an empty table returns an empty list.
        while (_stmt.step()) {
          val _item: MonthlyBudgetItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMonthYm: String
          _tmpMonthYm = _stmt.getText(_columnIndexOfMonthYm)
          val _tmpClassName: String
          _tmpClassName = _stmt.getText(_columnIndexOfClassName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAmountEur: Double
          _tmpAmountEur = _stmt.getDouble(_columnIndexOfAmountEur)
          _item =
              MonthlyBudgetItemEntity(_tmpId,_tmpMonthYm,_tmpClassName,_tmpTitle,_tmpAmountEur)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a read or the entity constructor
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * If the id matches no row, nothing is deleted and no error is raised.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM monthly_budget_items WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every item whose month and class both match. Zero matches is a no-op.
   */
  public override suspend fun deleteForClassMonth(monthYm: String, className: String) {
    val _sql: String = "DELETE FROM monthly_budget_items WHERE monthYm = ? AND className = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, monthYm)
        _argIndex = 2
        _stmt.bindText(_argIndex, className)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is a Long, String or Double.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
