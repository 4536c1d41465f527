/*
 * Implements the budget DAO over the Room database. A single insert adapter turns each
 * BudgetEntity into an INSERT OR REPLACE on the budgets table, and each query method prepares,
 * steps and closes its own SQLite statement. The write methods run through performSuspending on a
 * writable connection inside a transaction, while count runs read-only. observeAll wraps its query
 * in a Flow tied to the budgets table, so any change to that table makes it emit a fresh list
 * sorted by className. The only state shared by the methods is the database handle, set once in
 * init.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class BudgetDao_Impl(
  __db: RoomDatabase,
) : BudgetDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by insertAll and upsert; bind fills the four columns in the same
   * order as the placeholders in its query.
   */
  private val __insertAdapterOfBudgetEntity: EntityInsertAdapter<BudgetEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBudgetEntity = object : EntityInsertAdapter<BudgetEntity>() {
      // OR REPLACE makes a row whose className (the primary key) already exists replace the stored
      // row, so both insert methods act as upserts.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `budgets` (`className`,`budgetIn`,`budgetOut`,`isWatched`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BudgetEntity) {
        statement.bindText(1, entity.className)
        statement.bindDouble(2, entity.budgetIn)
        statement.bindDouble(3, entity.budgetOut)
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and observeAll reads any
        // nonzero value back as true.
        val _tmp: Int = if (entity.isWatched) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
  }

  /**
   * The arguments ask for a writable connection inside a transaction, so every item in the list is
   * written in that one transaction.
   */
  public override suspend fun insertAll(items: List<BudgetEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfBudgetEntity.insert(_connection, items)
  }

  public override suspend fun upsert(item: BudgetEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfBudgetEntity.insert(_connection, item)
  }

  public override fun observeAll(): Flow<List<BudgetEntity>> {
    val _sql: String = "SELECT * FROM budgets ORDER BY className ASC"
    // Names budgets as the table to watch, so the query re-runs and the Flow emits a new list
    // whenever that table changes.
    return createFlow(__db, false, arrayOf("budgets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * gives no fixed order; a missing column
        // throws instead of silently reading the wrong field.
        val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
        val _columnIndexOfBudgetIn: Int = getColumnIndexOrThrow(_stmt, "budgetIn")
        val _columnIndexOfBudgetOut: Int = getColumnIndexOrThrow(_stmt, "budgetOut")
        val _columnIndexOfIsWatched: Int = getColumnIndexOrThrow(_stmt, "isWatched")
        val _result: MutableList<BudgetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BudgetEntity
          val _tmpClassName: String
          _tmpClassName = _stmt.getText(_columnIndexOfClassName)
          val _tmpBudgetIn: Double
          _tmpBudgetIn = _stmt.getDouble(_columnIndexOfBudgetIn)
          val _tmpBudgetOut: Double
          _tmpBudgetOut = _stmt.getDouble(_columnIndexOfBudgetOut)
          val _tmpIsWatched: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsWatched).toInt()
          _tmpIsWatched = _tmp != 0
          _item = BudgetEntity(_tmpClassName,_tmpBudgetIn,_tmpBudgetOut,_tmpIsWatched)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM budgets"
    // Read-only and outside a transaction, unlike the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row, so the else branch returns 0 only if no row comes back.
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

  public override suspend fun deleteByClassName(className: String) {
    val _sql: String = "DELETE FROM budgets WHERE className = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, className)
        // A single step runs the delete; a className with no matching row deletes nothing and
        // raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is a String, Double or Boolean, and the Boolean is converted
     * inline, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
