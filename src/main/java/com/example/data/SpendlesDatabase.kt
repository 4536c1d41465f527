/*
 * Declares the Room database over six entity tables at schema version 3 and hands out one shared
 * instance. getInstance builds it lazily from the application context, using double-checked
 * locking. It registers two migrations, so a file at version 1 or 2 is upgraded one step at a time
 * by creating the tables each version added, leaving existing tables untouched.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        TransactionEntity::class,
        MonthlyBudgetEntity::class,
        MonthlyBudgetItemEntity::class,
        SavingsGoalEntity::class,
        TriageRuleEntity::class,
        DismissedDuplicateEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class SpendlesDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao
    abstract fun foresightDao(): ForesightDao
    abstract fun budgetDao(): BudgetDao
    abstract fun monthlyBudgetDao(): MonthlyBudgetDao
    abstract fun monthlyBudgetItemDao(): MonthlyBudgetItemDao
    abstract fun savingsGoalDao(): SavingsGoalDao
    abstract fun triageRuleDao(): TriageRuleDao
    abstract fun dismissedDuplicateDao(): DismissedDuplicateDao

    companion object {
        /**
         * Adds the monthly budget tables. The composite key allows only one monthly_budgets row
         * per month and class, while monthly_budget_items can hold many rows per pair, each with a
         * generated id. IF NOT EXISTS lets the statement run over a file that already has the
         * table.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `monthly_budgets` (
                        `monthYm` TEXT NOT NULL,
                        `className` TEXT NOT NULL,
                        `amountEur` REAL NOT NULL,
                        `isManualOverride` INTEGER NOT NULL,
                        PRIMARY KEY(`monthYm`, `className`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `monthly_budget_items` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `monthYm` TEXT NOT NULL,
                        `className` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `amountEur` REAL NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * The column names, types and nullability must match SavingsGoalEntity, or Room's schema
         * check fails when the database is opened. completedEpochMs is the only nullable column.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `savings_goals` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `title` TEXT NOT NULL,
                        `targetAmountEur` REAL NOT NULL,
                        `allocatedAmountEur` REAL NOT NULL,
                        `linkedAccountClassifier` TEXT NOT NULL,
                        `productLinksJoined` TEXT NOT NULL,
                        `customImageUri` TEXT NOT NULL,
                        `targetDateYm` TEXT NOT NULL,
                        `notes` TEXT NOT NULL,
                        `isCompleted` INTEGER NOT NULL,
                        `completedEpochMs` INTEGER,
                        `spentAmountEur` REAL NOT NULL,
                        `createdEpochMs` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Volatile, so a thread reading it outside the lock sees an instance that another thread
         * has fully published.
         */
        @Volatile
        private var INSTANCE: SpendlesDatabase? = null

        fun getInstance(context: Context): SpendlesDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // The application context keeps the singleton from holding on to a short-lived
                    // Activity or Service.
                    val applicationContext = context.applicationContext
                    // No destructive fallback is configured, so Room fails to open a file whose
                    // stored version has no migration path to 3.
                    Room.databaseBuilder(
                        applicationContext,
                        SpendlesDatabase::class.java,
                        "spendles_ledger.db"
                    )
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                        .build()
                        .also { INSTANCE = it }
                }
            }
        }
    }
}
