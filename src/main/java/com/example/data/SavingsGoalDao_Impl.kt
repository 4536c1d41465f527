/*
 * Stores savings goals in the savings_goals SQLite table through Room, implementing
 * SavingsGoalDao. Writes of whole entities go through two adapters built once in init: an
 * insert-or-replace adapter and an update-by-id adapter, each binding the thirteen entity fields
 * by position. The other queries prepare their SQL inline and close each statement in a finally
 * block. Every call gets its connection from the one RoomDatabase through performSuspending or
 * createFlow. observeAll and getById turn rows back into SavingsGoalEntity the same way, reading
 * the stored 0/1 flag as a Boolean and a NULL completion time as null.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Silences these two cast warnings across the whole class.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
)
/**
 * Takes the database that all queries run against and builds the write adapters in init, so the
 * adapters exist before any DAO method is called.
 */
public class SavingsGoalDao_Impl(
    __db: RoomDatabase,
) : SavingsGoalDao {
    /**
     * The database shared by every method below, both for suspending calls and for the observable
     * query.
     */
    private val __db: RoomDatabase

    /**
     * Used by insert and insertAll to write whole entities, returning or discarding the row id.
     */
    private val __insertAdapterOfSavingsGoalEntity: EntityInsertAdapter<SavingsGoalEntity>

    /**
     * Used by update to rewrite every column of an existing row, matched by id.
     */
    private val __updateAdapterOfSavingsGoalEntity: EntityDeleteOrUpdateAdapter<SavingsGoalEntity>
    init {
        this.__db = __db
        // INSERT OR REPLACE means an entity whose non-zero id already exists replaces that row
        // instead of failing, so insert doubles as an upsert.
        this.__insertAdapterOfSavingsGoalEntity = object : EntityInsertAdapter<SavingsGoalEntity>() {
            // An id of 0 is turned into NULL so SQLite assigns a new row id.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `savings_goals` (`id`,`title`,`targetAmountEur`,`allocatedAmountEur`,`linkedAccountClassifier`,`productLinksJoined`,`customImageUri`,`targetDateYm`,`notes`,`isCompleted`,`completedEpochMs`,`spentAmountEur`,`createdEpochMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

            // Positions 1 to 13 must follow the column list in createQuery. For example, an entity
            // with id 0 binds 0 at position 1, and nullif turns it into NULL.
            protected override fun bind(statement: SQLiteStatement, entity: SavingsGoalEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.title)
                statement.bindDouble(3, entity.targetAmountEur)
                statement.bindDouble(4, entity.allocatedAmountEur)
                statement.bindText(5, entity.linkedAccountClassifier)
                statement.bindText(6, entity.productLinksJoined)
                statement.bindText(7, entity.customImageUri)
                statement.bindText(8, entity.targetDateYm)
                statement.bindText(9, entity.notes)
                // The flag is stored as the integer 1 or 0, because SQLite has no boolean type.
                val _tmp: Int = if (entity.isCompleted) 1 else 0
                statement.bindLong(10, _tmp.toLong())
                val _tmpCompletedEpochMs: Long? = entity.completedEpochMs
                // A goal that has no completion time is stored as SQL NULL rather than as a
                // number.
                if (_tmpCompletedEpochMs == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindLong(11, _tmpCompletedEpochMs)
                }
                statement.bindDouble(12, entity.spentAmountEur)
                statement.bindLong(13, entity.createdEpochMs)
            }
        }
        this.__updateAdapterOfSavingsGoalEntity = object : EntityDeleteOrUpdateAdapter<SavingsGoalEntity>() {
            // OR ABORT makes a constraint violation fail only this statement. The id appears both
            // in SET and in WHERE, so the statement needs fourteen bound values.
            protected override fun createQuery(): String = "UPDATE OR ABORT `savings_goals` SET `id` = ?,`title` = ?,`targetAmountEur` = ?,`allocatedAmountEur` = ?,`linkedAccountClassifier` = ?,`productLinksJoined` = ?,`customImageUri` = ?,`targetDateYm` = ?,`notes` = ?,`isCompleted` = ?,`completedEpochMs` = ?,`spentAmountEur` = ?,`createdEpochMs` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: SavingsGoalEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.title)
                statement.bindDouble(3, entity.targetAmountEur)
                statement.bindDouble(4, entity.allocatedAmountEur)
                statement.bindText(5, entity.linkedAccountClassifier)
                statement.bindText(6, entity.productLinksJoined)
                statement.bindText(7, entity.customImageUri)
                statement.bindText(8, entity.targetDateYm)
                statement.bindText(9, entity.notes)
                val _tmp: Int = if (entity.isCompleted) 1 else 0
                statement.bindLong(10, _tmp.toLong())
                val _tmpCompletedEpochMs: Long? = entity.completedEpochMs
                if (_tmpCompletedEpochMs == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindLong(11, _tmpCompletedEpochMs)
                }
                statement.bindDouble(12, entity.spentAmountEur)
                statement.bindLong(13, entity.createdEpochMs)
                // Position 14 fills the WHERE clause with the same id as position 1, so the key
                // never changes. If no row has this id, nothing is updated and no error is raised.
                statement.bindLong(14, entity.id)
            }
        }
    }

    /**
     * Runs read-write inside a transaction. With id 0 the result is the row id SQLite just
     * assigned; with an existing id it is the id of the replacing row.
     */
    public override suspend fun insert(item: SavingsGoalEntity): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfSavingsGoalEntity.insertAndReturnId(_connection, item)
        _result
    }

    /**
     * All items are written in one transaction, so if one row fails, the rows written before it
     * are rolled back with it.
     */
    public override suspend fun insertAll(items: List<SavingsGoalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSavingsGoalEntity.insert(_connection, items)
    }

    /**
     * Matches the row by the entity's id and overwrites all thirteen columns with the entity's
     * values.
     */
    public override suspend fun update(item: SavingsGoalEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfSavingsGoalEntity.handle(_connection, item)
    }

    public override fun observeAll(): Flow<List<SavingsGoalEntity>> {
        // Open goals (isCompleted 0) come before completed ones. Completed goals are sorted newest
        // completion first, and SQLite sorts NULL lowest, so completed goals without a time come
        // last. Equal values fall back to the highest id. Example: open id 3, completed id 5 at
        // 2000 and completed id 4 at 1000 come out as 3, 5, 4.
        val _sql: String = "SELECT * FROM savings_goals ORDER BY isCompleted ASC, completedEpochMs DESC, id DESC"
        // The flow runs the query again and emits a new list whenever the savings_goals table is
        // written to; the false means the read is not wrapped in a transaction.
        return createFlow(__db, false, arrayOf("savings_goals")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are looked up by name because of SELECT *. A missing column throws here,
                // before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfTargetAmountEur: Int = getColumnIndexOrThrow(_stmt, "targetAmountEur")
                val _columnIndexOfAllocatedAmountEur: Int = getColumnIndexOrThrow(_stmt, "allocatedAmountEur")
                val _columnIndexOfLinkedAccountClassifier: Int = getColumnIndexOrThrow(_stmt, "linkedAccountClassifier")
                val _columnIndexOfProductLinksJoined: Int = getColumnIndexOrThrow(_stmt, "productLinksJoined")
                val _columnIndexOfCustomImageUri: Int = getColumnIndexOrThrow(_stmt, "customImageUri")
                val _columnIndexOfTargetDateYm: Int = getColumnIndexOrThrow(_stmt, "targetDateYm")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
                val _columnIndexOfCompletedEpochMs: Int = getColumnIndexOrThrow(_stmt, "completedEpochMs")
                val _columnIndexOfSpentAmountEur: Int = getColumnIndexOrThrow(_stmt, "spentAmountEur")
                val _columnIndexOfCreatedEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdEpochMs")
                val _result: MutableList<SavingsGoalEntity> = mutableListOf()
                // Builds one entity per row in query order; an empty table gives an empty list,
                // not null.
                while (_stmt.step()) {
                    val _item: SavingsGoalEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpTargetAmountEur: Double
                    _tmpTargetAmountEur = _stmt.getDouble(_columnIndexOfTargetAmountEur)
                    val _tmpAllocatedAmountEur: Double
                    _tmpAllocatedAmountEur = _stmt.getDouble(_columnIndexOfAllocatedAmountEur)
                    val _tmpLinkedAccountClassifier: String
                    _tmpLinkedAccountClassifier = _stmt.getText(_columnIndexOfLinkedAccountClassifier)
                    val _tmpProductLinksJoined: String
                    _tmpProductLinksJoined = _stmt.getText(_columnIndexOfProductLinksJoined)
                    val _tmpCustomImageUri: String
                    _tmpCustomImageUri = _stmt.getText(_columnIndexOfCustomImageUri)
                    val _tmpTargetDateYm: String
                    _tmpTargetDateYm = _stmt.getText(_columnIndexOfTargetDateYm)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpIsCompleted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
                    // Any non-zero stored value reads as true, not only 1.
                    _tmpIsCompleted = _tmp != 0
                    val _tmpCompletedEpochMs: Long?
                    if (_stmt.isNull(_columnIndexOfCompletedEpochMs)) {
                        _tmpCompletedEpochMs = null
                    } else {
                        _tmpCompletedEpochMs = _stmt.getLong(_columnIndexOfCompletedEpochMs)
                    }
                    val _tmpSpentAmountEur: Double
                    _tmpSpentAmountEur = _stmt.getDouble(_columnIndexOfSpentAmountEur)
                    val _tmpCreatedEpochMs: Long
                    _tmpCreatedEpochMs = _stmt.getLong(_columnIndexOfCreatedEpochMs)
                    _item = SavingsGoalEntity(_tmpId,_tmpTitle,_tmpTargetAmountEur,_tmpAllocatedAmountEur,_tmpLinkedAccountClassifier,_tmpProductLinksJoined,_tmpCustomImageUri,_tmpTargetDateYm,_tmpNotes,_tmpIsCompleted,_tmpCompletedEpochMs,_tmpSpentAmountEur,_tmpCreatedEpochMs)
                    _result.add(_item)
                }
                _result
            } finally {
                // Runs even when reading a row throws, so the prepared statement is always
                // released.
                _stmt.close()
            }
        }
    }

    public override suspend fun getById(id: Long): SavingsGoalEntity? {
        val _sql: String = "SELECT * FROM savings_goals WHERE id = ? LIMIT 1"
        // Read-only access without a transaction, since a single SELECT needs none.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Binds the requested id to the only placeholder in the WHERE clause.
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfTargetAmountEur: Int = getColumnIndexOrThrow(_stmt, "targetAmountEur")
                val _columnIndexOfAllocatedAmountEur: Int = getColumnIndexOrThrow(_stmt, "allocatedAmountEur")
                val _columnIndexOfLinkedAccountClassifier: Int = getColumnIndexOrThrow(_stmt, "linkedAccountClassifier")
                val _columnIndexOfProductLinksJoined: Int = getColumnIndexOrThrow(_stmt, "productLinksJoined")
                val _columnIndexOfCustomImageUri: Int = getColumnIndexOrThrow(_stmt, "customImageUri")
                val _columnIndexOfTargetDateYm: Int = getColumnIndexOrThrow(_stmt, "targetDateYm")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
                val _columnIndexOfCompletedEpochMs: Int = getColumnIndexOrThrow(_stmt, "completedEpochMs")
                val _columnIndexOfSpentAmountEur: Int = getColumnIndexOrThrow(_stmt, "spentAmountEur")
                val _columnIndexOfCreatedEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdEpochMs")
                val _result: SavingsGoalEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpTargetAmountEur: Double
                    _tmpTargetAmountEur = _stmt.getDouble(_columnIndexOfTargetAmountEur)
                    val _tmpAllocatedAmountEur: Double
                    _tmpAllocatedAmountEur = _stmt.getDouble(_columnIndexOfAllocatedAmountEur)
                    val _tmpLinkedAccountClassifier: String
                    _tmpLinkedAccountClassifier = _stmt.getText(_columnIndexOfLinkedAccountClassifier)
                    val _tmpProductLinksJoined: String
                    _tmpProductLinksJoined = _stmt.getText(_columnIndexOfProductLinksJoined)
                    val _tmpCustomImageUri: String
                    _tmpCustomImageUri = _stmt.getText(_columnIndexOfCustomImageUri)
                    val _tmpTargetDateYm: String
                    _tmpTargetDateYm = _stmt.getText(_columnIndexOfTargetDateYm)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpIsCompleted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
                    _tmpIsCompleted = _tmp != 0
                    val _tmpCompletedEpochMs: Long?
                    if (_stmt.isNull(_columnIndexOfCompletedEpochMs)) {
                        _tmpCompletedEpochMs = null
                    } else {
                        _tmpCompletedEpochMs = _stmt.getLong(_columnIndexOfCompletedEpochMs)
                    }
                    val _tmpSpentAmountEur: Double
                    _tmpSpentAmountEur = _stmt.getDouble(_columnIndexOfSpentAmountEur)
                    val _tmpCreatedEpochMs: Long
                    _tmpCreatedEpochMs = _stmt.getLong(_columnIndexOfCreatedEpochMs)
                    _result = SavingsGoalEntity(_tmpId,_tmpTitle,_tmpTargetAmountEur,_tmpAllocatedAmountEur,_tmpLinkedAccountClassifier,_tmpProductLinksJoined,_tmpCustomImageUri,_tmpTargetDateYm,_tmpNotes,_tmpIsCompleted,_tmpCompletedEpochMs,_tmpSpentAmountEur,_tmpCreatedEpochMs)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun count(): Int {
        val _sql: String = "SELECT COUNT(*) FROM savings_goals"
        // Read-only access without a transaction, like getById.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // COUNT(*) returns one row even for an empty table, so the result is 0 in that
                // case as well. The else branch covers a query that returns no row at all.
                if (_stmt.step()) {
                    val _tmp: Int
                    // The count arrives as a Long and is narrowed to Int.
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

    /**
     * Changes only allocatedAmountEur and leaves the other columns as they are. An unknown id
     * affects zero rows, and the method reports neither an error nor a count.
     */
    public override suspend fun updateAllocation(id: Long, allocatedAmountEur: Double): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "UPDATE savings_goals SET allocatedAmountEur = ? WHERE id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
            _stmt.bindDouble(_argIndex, allocatedAmountEur)
            // The placeholders are filled in their order in the SQL: the amount first, then the id
            // in the WHERE clause.
            _argIndex = 2
            _stmt.bindLong(_argIndex, id)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Deletes the goal with this id. An id with no row is a silent no-op.
     */
    public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM savings_goals WHERE id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
            _stmt.bindLong(_argIndex, id)
            // A single step runs the DELETE; it returns no rows to read.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        /**
         * Returns an empty list because every column is read and written directly as a Long,
         * Double or String, with the Boolean stored as 0/1, so no type converter is involved.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
