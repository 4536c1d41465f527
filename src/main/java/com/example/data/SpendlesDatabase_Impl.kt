/*
 * Implements SpendlesDatabase for the Room library on top of eight SQLite tables: transactions,
 * budgets, triage rules, foresight expenses, dismissed duplicates, monthly budgets, monthly budget
 * items and savings goals. Room gets its schema handling from createOpenDelegate. That delegate
 * creates the tables on a fresh file, drops them for a rebuild, and compares the live schema
 * column by column against the expected one. createInvalidationTracker and clearAllTables list the
 * same eight table names, so change observation and bulk clearing reach each of them. The DAO
 * accessors each hand out one lazily built instance, bound to this database.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete database class that Room instantiates. All schema knowledge lives in string SQL and
 * TableInfo descriptions below, so any change to an entity must be mirrored in createAllTables,
 * onValidateSchema and the table lists together.
 */
@Suppress("ClassName", "OVERRIDE_DEPRECATION")
public class SpendlesDatabase_Impl : SpendlesDatabase() {
  /**
   * Built on first access and then reused. Kotlin's default lazy is synchronized, so concurrent
   * first calls still share one instance. Passing this lets the DAO run its queries through this
   * database.
   */
  private val _transactionDao: Lazy<TransactionDao> = lazy {
    TransactionDao_Impl(this)
  }

  private val _budgetDao: Lazy<BudgetDao> = lazy {
    BudgetDao_Impl(this)
  }

  private val _triageRuleDao: Lazy<TriageRuleDao> = lazy {
    TriageRuleDao_Impl(this)
  }

  private val _foresightDao: Lazy<ForesightDao> = lazy {
    ForesightDao_Impl(this)
  }

  private val _dismissedDuplicateDao: Lazy<DismissedDuplicateDao> = lazy {
    DismissedDuplicateDao_Impl(this)
  }

  private val _monthlyBudgetDao: Lazy<MonthlyBudgetDao> = lazy {
    MonthlyBudgetDao_Impl(this)
  }

  private val _monthlyBudgetItemDao: Lazy<MonthlyBudgetItemDao> = lazy {
    MonthlyBudgetItemDao_Impl(this)
  }

  private val _savingsGoalDao: Lazy<SavingsGoalDao> = lazy {
    SavingsGoalDao_Impl(this)
  }

  /**
   * Room calls this to get the object that creates, drops and validates the schema. It does not
   * touch the database itself.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The integer is the schema version. The first string must equal the value that
    // createAllTables writes into room_master_table, so editing one without the other breaks the
    // identity check.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "4be649ff64b01784da2435e540fd582f",
        "0103e7bc0b74f304c3ae2deeb3b9df71") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id is assigned by SQLite through AUTOINCREMENT. sheetRowIndex and balance are the
        // only nullable columns here. isLiveSheetRow holds a Boolean as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sheetRowIndex` INTEGER, `dateIso` TEXT NOT NULL, `bankClassifier` TEXT NOT NULL, `className` TEXT NOT NULL, `details` TEXT NOT NULL, `credit` REAL NOT NULL, `debit` REAL NOT NULL, `balance` REAL, `isLiveSheetRow` INTEGER NOT NULL)")
        // className is the primary key, so each class name has at most one budget row. A second
        // insert with the same className conflicts instead of adding a row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `budgets` (`className` TEXT NOT NULL, `budgetIn` REAL NOT NULL, `budgetOut` REAL NOT NULL, `isWatched` INTEGER NOT NULL, PRIMARY KEY(`className`))")
        // Keyed on merchantPattern, so each pattern maps to exactly one className.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `triage_rules` (`merchantPattern` TEXT NOT NULL, `className` TEXT NOT NULL, PRIMARY KEY(`merchantPattern`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `foresight_expenses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `className` TEXT NOT NULL, `targetMonthYm` TEXT NOT NULL, `amount` REAL NOT NULL, `isRecurringMonthly` INTEGER NOT NULL)")
        // The table has a single key column, so storing the same pairKey twice conflicts rather
        // than duplicating.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dismissed_duplicates` (`pairKey` TEXT NOT NULL, PRIMARY KEY(`pairKey`))")
        // Composite primary key: one row per month and className pair. For example, monthYm
        // "2024-05" with className "Food" can exist only once, while the same className in another
        // month is a separate row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `monthly_budgets` (`monthYm` TEXT NOT NULL, `className` TEXT NOT NULL, `amountEur` REAL NOT NULL, `isManualOverride` INTEGER NOT NULL, PRIMARY KEY(`monthYm`, `className`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `monthly_budget_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `monthYm` TEXT NOT NULL, `className` TEXT NOT NULL, `title` TEXT NOT NULL, `amountEur` REAL NOT NULL)")
        // completedEpochMs is the only nullable column. Every other savings field, including the
        // text fields, must be non-null on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `savings_goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `targetAmountEur` REAL NOT NULL, `allocatedAmountEur` REAL NOT NULL, `linkedAccountClassifier` TEXT NOT NULL, `productLinksJoined` TEXT NOT NULL, `customImageUri` TEXT NOT NULL, `targetDateYm` TEXT NOT NULL, `notes` TEXT NOT NULL, `isCompleted` INTEGER NOT NULL, `completedEpochMs` INTEGER, `spentAmountEur` REAL NOT NULL, `createdEpochMs` INTEGER NOT NULL)")
        // Bookkeeping table Room reads to compare the stored schema identity with the one this
        // class expects.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single row, so rerunning creation overwrites the
        // hash instead of adding rows.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4be649ff64b01784da2435e540fd582f')")
      }

      // Room uses this when it rebuilds instead of migrating, then recreates the tables with
      // createAllTables. The bookkeeping table is left in place, and all rows in the eight tables
      // are lost.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transactions`")
        connection.execSQL("DROP TABLE IF EXISTS `budgets`")
        connection.execSQL("DROP TABLE IF EXISTS `triage_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `foresight_expenses`")
        connection.execSQL("DROP TABLE IF EXISTS `dismissed_duplicates`")
        connection.execSQL("DROP TABLE IF EXISTS `monthly_budgets`")
        connection.execSQL("DROP TABLE IF EXISTS `monthly_budget_items`")
        connection.execSQL("DROP TABLE IF EXISTS `savings_goals`")
      }

      // Nothing extra is needed after creation beyond what createAllTables already ran.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the invalidation tracker on the opened connection. Without it, observers
      // registered for these tables would not learn of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before migration steps run. No table here is
      // full-text, matching the empty shadow-table map in createInvalidationTracker.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No post-migration work is needed.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks tables in a fixed order: for each, it builds the expected TableInfo, reads the
      // actual one from the connection and compares them. The first mismatch returns a failed
      // result naming the table, its entity class, and both descriptions. Success needs all eight
      // to match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTransactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary key position (0 means not
        // part of the key), default value and origin. Here id is NOT NULL and the first key
        // column.
        _columnsTransactions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // false marks the column as nullable, matching the missing NOT NULL in the CREATE
        // statement.
        _columnsTransactions.put("sheetRowIndex", TableInfo.Column("sheetRowIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("dateIso", TableInfo.Column("dateIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("bankClassifier", TableInfo.Column("bankClassifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("className", TableInfo.Column("className", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("details", TableInfo.Column("details", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("credit", TableInfo.Column("credit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("debit", TableInfo.Column("debit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("balance", TableInfo.Column("balance", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("isLiveSheetRow", TableInfo.Column("isLiveSheetRow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the table is expected to have no foreign keys. A foreign key added to
        // the real table would fail validation.
        val _foreignKeysTransactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Likewise, no indices are expected, so an index created outside this schema causes a
        // mismatch.
        val _indicesTransactions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTransactions: TableInfo = TableInfo("transactions", _columnsTransactions,
            _foreignKeysTransactions, _indicesTransactions)
        // Reads the schema as it actually exists on disk through the open connection.
        val _existingTransactions: TableInfo = TableInfo.read(connection, "transactions")
        // Compares columns, foreign keys and indices. Any difference, such as a changed type or a
        // dropped NOT NULL, fails here.
        if (!_infoTransactions.equals(_existingTransactions)) {
          return RoomOpenDelegate.ValidationResult(false,
              "transactions(com.example.data.TransactionEntity).\n Expected:\n" + _infoTransactions +
              "\n Found:\n" + _existingTransactions)
        }
        val _columnsBudgets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key position 1 marks className as the sole primary key of budgets.
        _columnsBudgets.put("className", TableInfo.Column("className", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBudgets.put("budgetIn", TableInfo.Column("budgetIn", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBudgets.put("budgetOut", TableInfo.Column("budgetOut", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBudgets.put("isWatched", TableInfo.Column("isWatched", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBudgets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBudgets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBudgets: TableInfo = TableInfo("budgets", _columnsBudgets, _foreignKeysBudgets,
            _indicesBudgets)
        val _existingBudgets: TableInfo = TableInfo.read(connection, "budgets")
        if (!_infoBudgets.equals(_existingBudgets)) {
          return RoomOpenDelegate.ValidationResult(false,
              "budgets(com.example.data.BudgetEntity).\n Expected:\n" + _infoBudgets +
              "\n Found:\n" + _existingBudgets)
        }
        val _columnsTriageRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // merchantPattern is the primary key, matching the PRIMARY KEY clause in createAllTables.
        _columnsTriageRules.put("merchantPattern", TableInfo.Column("merchantPattern", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriageRules.put("className", TableInfo.Column("className", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTriageRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTriageRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTriageRules: TableInfo = TableInfo("triage_rules", _columnsTriageRules,
            _foreignKeysTriageRules, _indicesTriageRules)
        val _existingTriageRules: TableInfo = TableInfo.read(connection, "triage_rules")
        if (!_infoTriageRules.equals(_existingTriageRules)) {
          return RoomOpenDelegate.ValidationResult(false,
              "triage_rules(com.example.data.TriageRuleEntity).\n Expected:\n" + _infoTriageRules +
              "\n Found:\n" + _existingTriageRules)
        }
        val _columnsForesightExpenses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key position 1 with INTEGER type matches the autoincrement id in the CREATE statement.
        _columnsForesightExpenses.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForesightExpenses.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForesightExpenses.put("className", TableInfo.Column("className", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForesightExpenses.put("targetMonthYm", TableInfo.Column("targetMonthYm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForesightExpenses.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForesightExpenses.put("isRecurringMonthly", TableInfo.Column("isRecurringMonthly", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysForesightExpenses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesForesightExpenses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoForesightExpenses: TableInfo = TableInfo("foresight_expenses",
            _columnsForesightExpenses, _foreignKeysForesightExpenses, _indicesForesightExpenses)
        val _existingForesightExpenses: TableInfo = TableInfo.read(connection,
            "foresight_expenses")
        if (!_infoForesightExpenses.equals(_existingForesightExpenses)) {
          return RoomOpenDelegate.ValidationResult(false,
              "foresight_expenses(com.example.data.ForesightExpenseEntity).\n Expected:\n" +
              _infoForesightExpenses + "\n Found:\n" + _existingForesightExpenses)
        }
        val _columnsDismissedDuplicates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The only column is also the key, so the expected map has exactly one entry.
        _columnsDismissedDuplicates.put("pairKey", TableInfo.Column("pairKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDismissedDuplicates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDismissedDuplicates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDismissedDuplicates: TableInfo = TableInfo("dismissed_duplicates",
            _columnsDismissedDuplicates, _foreignKeysDismissedDuplicates,
            _indicesDismissedDuplicates)
        val _existingDismissedDuplicates: TableInfo = TableInfo.read(connection,
            "dismissed_duplicates")
        if (!_infoDismissedDuplicates.equals(_existingDismissedDuplicates)) {
          return RoomOpenDelegate.ValidationResult(false,
              "dismissed_duplicates(com.example.data.DismissedDuplicateEntity).\n Expected:\n" +
              _infoDismissedDuplicates + "\n Found:\n" + _existingDismissedDuplicates)
        }
        val _columnsMonthlyBudgets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 record the key order. monthYm must come first and className second, as
        // in PRIMARY KEY(`monthYm`, `className`).
        _columnsMonthlyBudgets.put("monthYm", TableInfo.Column("monthYm", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyBudgets.put("className", TableInfo.Column("className", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyBudgets.put("amountEur", TableInfo.Column("amountEur", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyBudgets.put("isManualOverride", TableInfo.Column("isManualOverride", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMonthlyBudgets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMonthlyBudgets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMonthlyBudgets: TableInfo = TableInfo("monthly_budgets", _columnsMonthlyBudgets,
            _foreignKeysMonthlyBudgets, _indicesMonthlyBudgets)
        val _existingMonthlyBudgets: TableInfo = TableInfo.read(connection, "monthly_budgets")
        if (!_infoMonthlyBudgets.equals(_existingMonthlyBudgets)) {
          return RoomOpenDelegate.ValidationResult(false,
              "monthly_budgets(com.example.data.MonthlyBudgetEntity).\n Expected:\n" +
              _infoMonthlyBudgets + "\n Found:\n" + _existingMonthlyBudgets)
        }
        val _columnsMonthlyBudgetItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Items keep their own id, so several items may share a monthYm and className pair, unlike
        // monthly_budgets.
        _columnsMonthlyBudgetItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyBudgetItems.put("monthYm", TableInfo.Column("monthYm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyBudgetItems.put("className", TableInfo.Column("className", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyBudgetItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyBudgetItems.put("amountEur", TableInfo.Column("amountEur", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMonthlyBudgetItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMonthlyBudgetItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMonthlyBudgetItems: TableInfo = TableInfo("monthly_budget_items",
            _columnsMonthlyBudgetItems, _foreignKeysMonthlyBudgetItems,
            _indicesMonthlyBudgetItems)
        val _existingMonthlyBudgetItems: TableInfo = TableInfo.read(connection,
            "monthly_budget_items")
        if (!_infoMonthlyBudgetItems.equals(_existingMonthlyBudgetItems)) {
          return RoomOpenDelegate.ValidationResult(false,
              "monthly_budget_items(com.example.data.MonthlyBudgetItemEntity).\n Expected:\n" +
              _infoMonthlyBudgetItems + "\n Found:\n" + _existingMonthlyBudgetItems)
        }
        val _columnsSavingsGoals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The savings goals check is the last of the eight. It lists thirteen columns, each of
        // which must match the CREATE statement exactly.
        _columnsSavingsGoals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("targetAmountEur", TableInfo.Column("targetAmountEur", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("allocatedAmountEur", TableInfo.Column("allocatedAmountEur", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("linkedAccountClassifier", TableInfo.Column("linkedAccountClassifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("productLinksJoined", TableInfo.Column("productLinksJoined", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("customImageUri", TableInfo.Column("customImageUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("targetDateYm", TableInfo.Column("targetDateYm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("isCompleted", TableInfo.Column("isCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Nullable, so a goal can exist without a completion time.
        _columnsSavingsGoals.put("completedEpochMs", TableInfo.Column("completedEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("spentAmountEur", TableInfo.Column("spentAmountEur", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavingsGoals.put("createdEpochMs", TableInfo.Column("createdEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavingsGoals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavingsGoals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavingsGoals: TableInfo = TableInfo("savings_goals", _columnsSavingsGoals,
            _foreignKeysSavingsGoals, _indicesSavingsGoals)
        val _existingSavingsGoals: TableInfo = TableInfo.read(connection, "savings_goals")
        if (!_infoSavingsGoals.equals(_existingSavingsGoals)) {
          return RoomOpenDelegate.ValidationResult(false,
              "savings_goals(com.example.data.SavingsGoalEntity).\n Expected:\n" + _infoSavingsGoals +
              "\n Found:\n" + _existingSavingsGoals)
        }
        // Reached only when all eight tables matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because there are no full-text shadow tables and no views. Only the listed
   * table names produce change notifications, so a new table must be added here too.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transactions", "budgets",
        "triage_rules", "foresight_expenses", "dismissed_duplicates", "monthly_budgets",
        "monthly_budget_items", "savings_goals")
  }

  /**
   * Deletes every row from the eight tables but keeps the tables. The false argument says no
   * foreign keys need handling, consistent with the empty foreign key sets in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "transactions", "budgets", "triage_rules", "foresight_expenses",
        "dismissed_duplicates", "monthly_budgets", "monthly_budget_items", "savings_goals")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares, so Room can
   * check that each required converter was supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TransactionDao::class, TransactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BudgetDao::class, BudgetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TriageRuleDao::class, TriageRuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ForesightDao::class, ForesightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DismissedDuplicateDao::class,
        DismissedDuplicateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MonthlyBudgetDao::class, MonthlyBudgetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MonthlyBudgetItemDao::class,
        MonthlyBudgetItemDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavingsGoalDao::class, SavingsGoalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so the database requires no auto-migration spec classes.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migration steps. Any change of
   * schema version has to be covered some other way.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the shared lazy instance, so repeated calls yield the same DAO object.
   */
  public override fun transactionDao(): TransactionDao = _transactionDao.value

  public override fun budgetDao(): BudgetDao = _budgetDao.value

  public override fun triageRuleDao(): TriageRuleDao = _triageRuleDao.value

  public override fun foresightDao(): ForesightDao = _foresightDao.value

  public override fun dismissedDuplicateDao(): DismissedDuplicateDao = _dismissedDuplicateDao.value

  public override fun monthlyBudgetDao(): MonthlyBudgetDao = _monthlyBudgetDao.value

  public override fun monthlyBudgetItemDao(): MonthlyBudgetItemDao = _monthlyBudgetItemDao.value

  public override fun savingsGoalDao(): SavingsGoalDao = _savingsGoalDao.value
}
