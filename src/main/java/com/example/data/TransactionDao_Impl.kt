/*
 * Implements TransactionDao on Room's connection API for the transactions table. Inserts go
 * through one insert adapter built in init, and the other writes prepare a single SQL statement
 * each. Every suspending method runs its block through performSuspending on the shared database;
 * count runs read-only without a transaction, and every write runs in a write transaction.
 * observeAll returns a Flow that re-runs its SELECT whenever Room reports the table changed and
 * maps each row back to a TransactionEntity. Each prepared statement is closed in a finally block.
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

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "CONTEXT_RECEIVERS_DEPRECATED", "CONTEXT_RECEIVERS_WITHOUT_FEATURE_NO_WARNINGS", "CONTROL_FLOW_WITH_EMPTY_BODY", "DEPRECATED_WARNING_BAR_STATE", "SYNTAX_MULTIPLE_ASSIGNMENT_OPERAND_TYPES", "WRONG_HIERARCHICAL_MEMBER_ACCESS", "RedundantVisibilityModifier"])
class TransactionDao_Impl(
  __db: RoomDatabase,
) : TransactionDao {
  /**
   * The only shared state: every query and the insert adapter run against this database handle.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both insert and insertAll; for each entity it prepares
   * createQuery's SQL and calls bind.
   */
  private val __insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfTransactionEntity = object : EntityInsertAdapter<TransactionEntity>() {
      // An id of 0 is turned into NULL so SQLite assigns a new row id; a taken id aborts, as the
      // interface's @Insert declares.
      protected override fun createQuery(): String = "INSERT INTO `transactions` (`id`,`sheetRowIndex`,`dateIso`,`bankClassifier`,`className`,`details`,`credit`,`debit`,`balance`,`isLiveSheetRow`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes 1 to 10 must follow the column order of the INSERT above; swapping one
      // without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        statement.bindLong(1, entity.id)
        val _tmpSheetRowIndex: Int? = entity.sheetRowIndex
        // Nullable fields bind SQL NULL instead of a sentinel value, so the isNull checks in
        // observeAll restore null on read.
        if (_tmpSheetRowIndex == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpSheetRowIndex.toLong())
        }
        statement.bindText(3, entity.dateIso)
        statement.bindText(4, entity.bankClassifier)
        statement.bindText(5, entity.className)
        statement.bindText(6, entity.details)
        statement.bindDouble(7, entity.credit)
        statement.bindDouble(8, entity.debit)
        val _tmpBalance: Double? = entity.balance
        if (_tmpBalance == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpBalance)
        }
        // The Boolean is stored as the integer 1 or 0; deleteByMode and observeAll use the same
        // encoding.
        val _tmp: Int = if (entity.isLiveSheetRow) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
  }

  /**
   * All items go in within one write transaction; an empty list runs no insert.
   */
  public override suspend fun insertAll(items: List<TransactionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransactionEntity.insert(_connection, items)
  }

  /**
   * Returns the row id SQLite used: the newly assigned id when item.id is 0, otherwise the given
   * id.
   */
  public override suspend fun insert(item: TransactionEntity): Long = performSuspending(__db, false, true) { _connection ->
    return@performSuspending __insertAdapterOfTransactionEntity.insertAndReturnId(_connection, item)
  }

  public override fun observeAll(): Flow<List<TransactionEntity>> {
    // Newest dateIso first, by text comparison; rows with the same dateIso fall back to higher id
    // first, so ids 7 and 9 on one day come back as 9, then 7.
    val _sql: String = "SELECT * FROM transactions ORDER BY dateIso DESC, id DESC"
    // Runs outside a transaction (false) and emits a fresh list after each change to the
    // transactions table.
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name rather than position, so the column order of SELECT * does not
        // matter; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSheetRowIndex: Int = getColumnIndexOrThrow(_stmt, "sheetRowIndex")
        val _columnIndexOfDateIso: Int = getColumnIndexOrThrow(_stmt, "dateIso")
        val _columnIndexOfBankClassifier: Int = getColumnIndexOrThrow(_stmt, "bankClassifier")
        val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfCredit: Int = getColumnIndexOrThrow(_stmt, "credit")
        val _columnIndexOfDebit: Int = getColumnIndexOrThrow(_stmt, "debit")
        val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
        val _columnIndexOfIsLiveSheetRow: Int = getColumnIndexOrThrow(_stmt, "isLiveSheetRow")
        val _result: MutableList<TransactionEntity> = mutableListOf<TransactionEntity>()
        // step() returns false after the last row, so an empty table yields an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSheetRowIndex: Int?
          if (_stmt.isNull(_columnIndexOfSheetRowIndex)) {
            _tmpSheetRowIndex = null
          } else {
            // Read as a 64-bit integer and narrowed back to the Int that bind widened.
            _tmpSheetRowIndex = _stmt.getLong(_columnIndexOfSheetRowIndex).toInt()
          }
          val _tmpDateIso: String
          _tmpDateIso = _stmt.getText(_columnIndexOfDateIso)
          val _tmpBankClassifier: String
          _tmpBankClassifier = _stmt.getText(_columnIndexOfBankClassifier)
          val _tmpClassName: String
          _tmpClassName = _stmt.getText(_columnIndexOfClassName)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpCredit: Double
          _tmpCredit = _stmt.getDouble(_columnIndexOfCredit)
          val _tmpDebit: Double
          _tmpDebit = _stmt.getDouble(_columnIndexOfDebit)
          val _tmpBalance: Double?
          if (_stmt.isNull(_columnIndexOfBalance)) {
            _tmpBalance = null
          } else {
            _tmpBalance = _stmt.getDouble(_columnIndexOfBalance)
          }
          val _tmp: Int
          // Any non-zero stored value reads back as true.
          _tmp = _stmt.getLong(_columnIndexOfIsLiveSheetRow).toInt()
          val _tmpIsLiveSheetRow: Boolean
          _tmpIsLiveSheetRow = _tmp != 0
          _item = TransactionEntity(_tmpId, _tmpSheetRowIndex, _tmpDateIso, _tmpBankClassifier, _tmpClassName, _tmpDetails, _tmpCredit, _tmpDebit, _tmpBalance, _tmpIsLiveSheetRow)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when a getter or getColumnIndexOrThrow throws, so the statement is always
        // released.
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM transactions"
    // The first flag makes this a read-only query and the second keeps it outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so the 0 branch is only a fallback.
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

  public override suspend fun updateClassification(
    id: Long,
    className: String,
    bankClassifier: String,
  ): Unit {
    val _sql: String = "UPDATE transactions SET className = ?, bankClassifier = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Tracks the next placeholder; the order className, bankClassifier, id matches the three ?
      // in the SQL.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, className)
        _argIndex = 2
        _stmt.bindText(_argIndex, bankClassifier)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // One step executes the update; an id that matches no row changes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM transactions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // An id that matches no row deletes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByMode(isLive: Boolean): Unit {
    val _sql: String = "DELETE FROM transactions WHERE isLiveSheetRow = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // Uses the same 1/0 encoding as bind, so isLive true removes only rows stored with
      // isLiveSheetRow true.
      val _tmp: Int = if (isLive) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM transactions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Removes every row; an active observeAll flow then emits an empty list.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a SQLite integer, real or text type.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
