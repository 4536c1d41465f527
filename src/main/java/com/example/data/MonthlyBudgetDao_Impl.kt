/*
 * Carries out each MonthlyBudgetDao query against the RoomDatabase passed to the constructor. Both
 * write methods share one insert adapter whose INSERT OR REPLACE statement binds an entity's four
 * fields by position. observeAll builds a Flow that reruns its SELECT whenever monthly_budgets
 * changes. Each method prepares its statement on the connection handed to its block and closes it
 * in a finally, so a failed step does not leave the statement open.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "NAME_SHADOWING", "UNCHECKED_CAST", "UNUSED")
class MonthlyBudgetDao_Impl(
  __db: RoomDatabase,
) : MonthlyBudgetDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  private val __insertAdapterOfMonthlyBudgetEntity: EntityInsertAdapter<MonthlyBudgetEntity> =
      object : EntityInsertAdapter<MonthlyBudgetEntity>() {
        // The column order here fixes the bind indices 1 to 4 used in bind. A row whose monthYm
        // and className pair already exists is deleted and replaced rather than raising a
        // conflict.
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `monthly_budgets` (`monthYm`,`className`,`amountEur`,`isManualOverride`) VALUES (?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: MonthlyBudgetEntity) {
          statement.bindText(1, entity.monthYm)
          statement.bindText(2, entity.className)
          statement.bindDouble(3, entity.amountEur)
          // Booleans are stored as integers: true binds 1 and false binds 0, which matches the
          // nonzero test used when reading in observeAll.
          val _tmp: Int = if (entity.isManualOverride) 1 else 0
          statement.bindLong(4, _tmp.toLong())
        }
      }

  /**
   * Runs as a write inside a transaction. insertAll uses the same settings, so a failure partway
   * through the list rolls back the whole batch.
   */
  public override suspend fun upsert(item: MonthlyBudgetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMonthlyBudgetEntity.insert(_connection, item)
  }

  public override suspend fun insertAll(items: List<MonthlyBudgetEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMonthlyBudgetEntity.insert(_connection, items)
  }

  public override fun observeAll(): Flow<List<MonthlyBudgetEntity>> {
    val _sql: String = "SELECT * FROM monthly_budgets ORDER BY monthYm DESC, className ASC"
    // The table list names what the Flow watches; any write to monthly_budgets makes it run the
    // query again and emit a fresh list.
    return createFlow(__db, false, arrayOf("monthly_budgets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name on each run, and a missing column throws before any row is
        // read.
        val _columnIndexOfMonthYm: Int = getColumnIndexOrThrow(_stmt, "monthYm")
        val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
        val _columnIndexOfAmountEur: Int = getColumnIndexOrThrow(_stmt, "amountEur")
        val _columnIndexOfIsManualOverride: Int = getColumnIndexOrThrow(_stmt, "isManualOverride")
        val _result: MutableList<MonthlyBudgetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthlyBudgetEntity
          val _tmpMonthYm: String
          _tmpMonthYm = _stmt.getText(_columnIndexOfMonthYm)
          val _tmpClassName: String
          _tmpClassName = _stmt.getText(_columnIndexOfClassName)
          val _tmpAmountEur: Double
          _tmpAmountEur = _stmt.getDouble(_columnIndexOfAmountEur)
          val _tmpIsManualOverride: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsManualOverride).toInt()
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmpIsManualOverride = _tmp != 0
          _item = MonthlyBudgetEntity(_tmpMonthYm,_tmpClassName,_tmpAmountEur,_tmpIsManualOverride)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM monthly_budgets"
    // Runs read-only and outside a transaction. If the statement yields no row, the count falls
    // back to 0.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForClassMonth(monthYm: String, className: String): Unit {
    val _sql: String = "DELETE FROM monthly_budgets WHERE monthYm = ? AND className = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, monthYm)
        _argIndex = 2
        _stmt.bindText(_argIndex, className)
        // One step executes the DELETE; when no row matches the pair, nothing is removed and no
        // error is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because the only non-primitive mapping, Boolean to integer, is done inline
     * in bind and observeAll.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
