/*
 * Exercises the data layer on Robolectric: the Room database from SpendlesDatabase.getInstance,
 * PreferencesRepository, and SpendlesRepository built over both plus a TransactionsSheetService.
 * Each test starts from wiped app data and ends by closing the shared database and then calling
 * forgetDatabase, so the next getInstance does not hand back the closed instance. The first test
 * walks each repository write path in sandbox mode, with a null token, and reads every result back
 * through the first emission of the matching Flow. The second hand-builds a version-1 file to
 * check the migration chain, and the third round-trips preferences and their normalisation rules.
 */
package com.example.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.domain.LedgerTaxonomy
import com.example.domain.LedgerTransaction
import com.example.domain.SavingsGoal
import com.example.domain.SheetColumnMapping
import com.example.domain.TransactionFilterKey
import com.example.forgetDatabase
import com.example.wipeAppData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room (through the hand-written _Impl classes), DataStore and the repository over them. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // getInstance keeps one database per process; each test starts from a fresh file.
    @Before
    fun setUp() = wipeAppData(context)

    @After
    fun tearDown() {
        // Close before forgetting: the per-process instance must be shut before its reference is
        // dropped, otherwise the file stays open while the next setUp wipes app data.
        SpendlesDatabase.getInstance(context).close()
        forgetDatabase()
    }

    /**
     * A new repository per call, but getInstance returns the shared database and all parts use the
     * same application context, so repositories made in one test see the same data.
     */
    private fun repository() = SpendlesRepository(
        SpendlesDatabase.getInstance(context), PreferencesRepository(context), TransactionsSheetService(context)
    )

    /**
     * A plain debit row; the fixed bank and class let the reclassification check below see both
     * values change.
     */
    private fun tx(details: String, date: String = "2026-12-01") =
        LedgerTransaction(dateIso = date, bankClassifier = "2 A&S", className = "Groceries", details = details, credit = 0.0, debit = 10.0, balance = null)

    @Test
    fun ensureSeededSeedsTheSandboxOnceAndEveryDaoRuns() = runBlocking {
        val repo = repository()
        // The second call must add nothing: the count stays at the 33 seeded rows.
        repo.ensureSeeded()
        repo.ensureSeeded()
        assertEquals(33, repo.transactions.first().size)
        assertEquals("2026-11-26", repo.transactions.first().first().dateIso) // newest first
        // Seeding gives one budget per LedgerTaxonomy class, and one monthly budget per class for
        // each of two months.
        assertEquals(LedgerTaxonomy.classes.size, repo.budgets.first().size)
        assertEquals(listOf("2027-02", "2027-03"), repo.foresightExpenses.first().map { it.targetMonthYm })
        assertEquals(2 * LedgerTaxonomy.classes.size, repo.monthlyBudgets.first().size)
        assertEquals(listOf("Amalfi Coast Escape", "Home Espresso Upgrade"), repo.savingsGoals.first().map { it.title }.sorted())
        // Seeding also sets hasSeededGoals in preferences, so the goals flag lives in DataStore,
        // not in Room.
        assertTrue(repo.preferences.first().hasSeededGoals)

        // transactions: insert, update, delete (sandbox goes to Room)
        assertEquals(Result.success(1), repo.commitTriagedTransactions(listOf(tx("Market hall")), null))
        // Room assigns the id, so the new row is found again by its details text.
        val added = repo.transactions.first().first { it.details == "Market hall" }
        // Reclassifying also stores a triage rule: the hint "  Market " is trimmed and lower-cased
        // to the key "market" and mapped to the new class.
        repo.updateTransactionClassification(added.id, "Restaurant", "4 BOI", "  Market ")
        val updated = repo.transactions.first().first { it.id == added.id }
        assertEquals("Restaurant" to "4 BOI", updated.className to updated.bankClassifier)
        assertEquals(mapOf("market" to "Restaurant"), repo.triageRules.first())
        // A null token keeps the delete in Room; the count falls back to the seeded 33.
        assertTrue(repo.deleteTransaction(updated, null).isSuccess)
        assertEquals(33, repo.transactions.first().size)

        // budgets, duplicates, foresight
        repo.saveBudget("Groceries", 0.0, 999.0, true)
        // The arguments run class, budget in, budget out, watched; the out value replaces the
        // seeded one for that class.
        assertEquals(999.0, repo.budgets.first().first { it.className == "Groceries" }.budgetOut, 0.0)
        // The key uses the same "id:id" form that DuplicateDetector.pairKey builds.
        repo.dismissDuplicatePair("1:2")
        assertEquals(setOf("1:2"), repo.dismissedDuplicates.first())
        // The title is trimmed, and its target month is earlier than both seeded months, so
        // first() below finds the new entry.
        repo.addForesightExpense(" Car service ", "Transport", "2027-01", 300.0, true)
        val foresight = repo.foresightExpenses.first()
        assertEquals(listOf("Car service", true), foresight.first().let { listOf(it.title, it.isRecurringMonthly) })
        repo.deleteForesightExpense(foresight.first().id)
        assertEquals(2, repo.foresightExpenses.first().size)

        // monthly forecast and its sub-items
        repo.addMonthlyForecastSubItem("2027-01", "Groceries", "Party", 50.0)
        repo.addMonthlyForecastSubItem("2027-01", "Groceries", "Cake", 20.0)
        // by month (newest first), class and title, as the DAO declares
        assertEquals(listOf("Cake", "Party"), repo.monthlyBudgetItems.first().map { it.title })
        // A negative amount is stored as 0, and saving a class forecast by hand also clears that
        // class's sub-items for the month.
        repo.saveMonthlyClassForecast("2027-01", "Groceries", -5.0)
        assertEquals(0, repo.monthlyBudgetItems.first().size)
        assertEquals(0.0, repo.monthlyBudgets.first().single { it.monthYm == "2027-01" }.amountEur, 0.0)
        // Resetting to the average deletes the stored month row rather than writing a computed
        // value.
        repo.resetMonthlyClassForecastToAverage("2027-01", "Groceries")
        assertTrue(repo.monthlyBudgets.first().none { it.monthYm == "2027-01" })
        // One sub-item in a month with no others, removed by the id Room gave it, empties the list
        // again.
        repo.addMonthlyForecastSubItem("2027-02", "Groceries", "Cake", 20.0)
        repo.deleteMonthlyForecastSubItem(repo.monthlyBudgetItems.first().single().id)
        assertEquals(0, repo.monthlyBudgetItems.first().size)

        // savings goals
        repo.upsertSavingsGoal(SavingsGoal(title = "Bike", targetAmountEur = 500.0, productLinks = listOf(" a ", "", "b")))
        // Product links are trimmed and blank entries dropped: " a ", "", "b" becomes a, b.
        val bike = repo.savingsGoals.first().single { it.title == "Bike" }
        assertEquals(listOf("a", "b"), bike.productLinks)
        // Upserting a copy that keeps the stored id updates in place, and the allocation is set by
        // a separate call; both changes survive.
        repo.upsertSavingsGoal(bike.copy(notes = "red"))
        repo.updateSavingsGoalAllocation(bike.id, 120.0)
        assertEquals("red" to 120.0, repo.savingsGoals.first().single { it.id == bike.id }.let { it.notes to it.allocatedAmountEur })
        repo.markSavingsGoalCompleted(bike.id, 480.0)
        // completed goals sort last; completing zeroes the allocation and records the spend
        assertTrue(repo.savingsGoals.first().last().let { it.id == bike.id && it.isCompleted && it.allocatedAmountEur == 0.0 && it.spentAmountEur == 480.0 })
        // Only the two seeded goals remain.
        repo.deleteSavingsGoal(bike.id)
        assertEquals(2, repo.savingsGoals.first().size)

        // back to the sample ledger
        repo.switchToSandboxMode()
        // The count matches the seed count, as it did right after seeding.
        assertEquals(33, repo.transactions.first().size)
    }

    @Test
    fun versionOneFileMigratesToThree() = runBlocking {
        // The version-1 schema: the five tables the first release created
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("spendles_ledger.db").apply { parentFile?.mkdirs() }, null).use { v1 ->
            v1.execSQL("CREATE TABLE `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sheetRowIndex` INTEGER, `dateIso` TEXT NOT NULL, `bankClassifier` TEXT NOT NULL, `className` TEXT NOT NULL, `details` TEXT NOT NULL, `credit` REAL NOT NULL, `debit` REAL NOT NULL, `balance` REAL, `isLiveSheetRow` INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE `budgets` (`className` TEXT NOT NULL, `budgetIn` REAL NOT NULL, `budgetOut` REAL NOT NULL, `isWatched` INTEGER NOT NULL, PRIMARY KEY(`className`))")
            v1.execSQL("CREATE TABLE `triage_rules` (`merchantPattern` TEXT NOT NULL, `className` TEXT NOT NULL, PRIMARY KEY(`merchantPattern`))")
            v1.execSQL("CREATE TABLE `foresight_expenses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `className` TEXT NOT NULL, `targetMonthYm` TEXT NOT NULL, `amount` REAL NOT NULL, `isRecurringMonthly` INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE `dismissed_duplicates` (`pairKey` TEXT NOT NULL, PRIMARY KEY(`pairKey`))")
            // A row written before migrating shows that ledger data survives the upgrade.
            v1.execSQL("INSERT INTO transactions (dateIso, bankClassifier, className, details, credit, debit, balance, isLiveSheetRow) VALUES ('2025-01-02', '2 A&S', 'Salary', 'Kept row', 100.0, 0.0, NULL, 0)")
            // This sets SQLite's user_version, which Room reads to choose which migrations to run.
            v1.version = 1
        }
        // Opening through getInstance is what runs the migrations, from 1 up to 3.
        val db = SpendlesDatabase.getInstance(context)
        assertEquals(listOf("Kept row"), db.transactionDao().observeAll().first().map { it.details })
        // The tables added after version 1 must exist and start empty; each query here would fail
        // if no migration had created its table.
        assertEquals(0, db.monthlyBudgetDao().count())
        assertEquals(0, db.savingsGoalDao().count())
        assertNull(db.savingsGoalDao().getById(1))
        // A real insert checks that the migrated columns match what the entity expects.
        db.monthlyBudgetItemDao().insert(MonthlyBudgetItemEntity(monthYm = "2027-01", className = "Rent", title = "x", amountEur = 1.0))
        db.close()
        // Reopened read-only after close, so user_version is read from the file itself, not
        // through Room.
        SQLiteDatabase.openDatabase(context.getDatabasePath("spendles_ledger.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals(3, it.version)
        }
    }

    @Test
    fun preferencesRoundTrip() = runBlocking {
        val prefs = PreferencesRepository(context)
        // A fresh store reads back as the default SpendlesPreferences.
        assertEquals(SpendlesPreferences(), prefs.preferences.first())
        // The blank tab name " " reads back as "Transactions", and saving a connection also turns
        // live mode on and stamps lastSyncEpochMs, as the expected value shows.
        prefs.saveSpreadsheetConnection("sheet-1", "Ledger", " ")
        prefs.saveSignedInUser("a@b.c", "Ann")
        // Columns are trimmed and upper-cased, the blank third column falls back to "C", and a
        // header row of 0 reads back as 1.
        prefs.saveColumnMapping(SheetColumnMapping(" c ", "b", "", "d", "e", "f", "g", "h", 0))
        // In order: income override, baseline expenses override, safety buffer.
        prefs.saveForesightAssumptions(9000.0, 4000.0, 1000.0)
        prefs.saveOtaSettings(" https://ota.example/ ", false, " ")
        prefs.savePinnedTransactionFilters(setOf(TransactionFilterKey.PERIOD))
        prefs.recordOtaCheckTimestamp()
        prefs.markGoalsSeeded()
        val read = prefs.preferences.first()
        // Both timestamps come from the clock, so they are only checked to be positive and then
        // copied into the expected value.
        assertTrue(read.lastSyncEpochMs > 0 && read.lastOtaCheckEpochMs > 0)
        assertEquals(
            SpendlesPreferences(
                spreadsheetId = "sheet-1", spreadsheetTitle = "Ledger", sheetTabName = "Transactions", isLiveMode = true,
                lastSyncEpochMs = read.lastSyncEpochMs, signedInEmail = "a@b.c", signedInName = "Ann",
                safetyBufferEur = 1000.0, foresightIncomeOverride = 9000.0, foresightBaselineExpensesOverride = 4000.0,
                otaSourceUrl = "https://ota.example/", autoCheckOtaOnLaunch = false, lastOtaCheckEpochMs = read.lastOtaCheckEpochMs,
                pinnedTransactionFilters = setOf(TransactionFilterKey.PERIOD), hasSeededGoals = true,
                columnMapping = SheetColumnMapping("C", "B", "C", "D", "E", "F", "G", "H", 1),
            ),
            read
        )
        // Clearing the user blanks both email and name, and an empty pinned set reads back empty.
        prefs.clearSignedInUser()
        prefs.setLiveMode(false)
        prefs.savePinnedTransactionFilters(emptySet())
        val cleared = prefs.preferences.first()
        assertEquals(listOf("", "", false, emptySet<TransactionFilterKey>()),
            listOf(cleared.signedInEmail, cleared.signedInName, cleared.isLiveMode, cleared.pinnedTransactionFilters))
    }
}
