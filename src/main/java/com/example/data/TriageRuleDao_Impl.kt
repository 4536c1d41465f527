/*
 * Implements TriageRuleDao on Room's connection API. upsert binds merchantPattern and className
 * into an INSERT OR REPLACE statement, run in a write transaction. observeAll returns a Flow that
 * re-queries triage_rules whenever Room reports that table changed. It maps each row to a
 * TriageRuleEntity and closes the statement in a finally block.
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
class TriageRuleDao_Impl(
  __db: RoomDatabase,
) : TriageRuleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTriageRuleEntity: EntityInsertAdapter<TriageRuleEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfTriageRuleEntity = object : EntityInsertAdapter<TriageRuleEntity>() {
      // On a unique-key conflict, SQLite first deletes the old row, so two upserts with the same
      // key leave one row holding the second className.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `triage_rules` (`merchantPattern`,`className`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TriageRuleEntity) {
        statement.bindText(1, entity.merchantPattern)
        statement.bindText(2, entity.className)
      }
    }
  }

  /**
   * Inserts a single rule in its own write transaction; the row id is not returned.
   */
  public override suspend fun upsert(rule: TriageRuleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTriageRuleEntity.insert(_connection, rule)
  }

  public override fun observeAll(): Flow<List<TriageRuleEntity>> {
    val _sql: String = "SELECT * FROM triage_rules"
    // Runs outside a transaction and emits a new list after each change to triage_rules.
    return createFlow(__db, false, arrayOf("triage_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, and a missing one throws. The SQL has no ORDER BY, so the
        // list comes back in whatever order SQLite returns.
        val _columnIndexOfMerchantPattern: Int = getColumnIndexOrThrow(_stmt, "merchantPattern")
        val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
        val _result: MutableList<TriageRuleEntity> = mutableListOf<TriageRuleEntity>()
        // An empty table yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: TriageRuleEntity
          val _tmpMerchantPattern: String
          _tmpMerchantPattern = _stmt.getText(_columnIndexOfMerchantPattern)
          val _tmpClassName: String
          _tmpClassName = _stmt.getText(_columnIndexOfClassName)
          _item = TriageRuleEntity(_tmpMerchantPattern, _tmpClassName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
