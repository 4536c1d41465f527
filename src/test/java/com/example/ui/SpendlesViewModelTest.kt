/*
 * Builds SpendlesViewModel through ViewModelProvider with AndroidViewModelFactory over wiped app
 * data. It keeps uiState collected on the main dispatcher and waits until the ledger's 33 rows and
 * 2 goals are loaded. Each test calls one or more view model actions and waits on uiState through
 * await, which idles the main looper. The tests cover account summaries, manual drafts, forecast
 * month choice, CSV triage, learned rules and goal completion. A failing live commit is tried
 * against a MockWebServer. tearDown clears the store, closes and forgets the database, and removes
 * the base-URL system property that test sets.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.data.PreferencesRepository
import com.example.data.SpendlesDatabase
import com.example.domain.ConfidenceLevel
import com.example.forgetDatabase
import com.example.idleMainLooperUntil
import com.example.wipeAppData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

/** The view model's jobs over the seeded sandbox ledger, built the way viewModel() builds it. */
@RunWith(RobolectricTestRunner::class)
class SpendlesViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A private store owned by the test; clearing it in tearDown calls the view model's onCleared.
     */
    private val store = ViewModelStore()
    private lateinit var vm: SpendlesViewModel
    private lateinit var collector: Job
    /**
     * A getter, so every read takes the latest uiState value.
     */
    private val state get() = vm.uiState.value

    @Before
    fun setUp() {
        // getInstance keeps one database per process; each test starts from a fresh seeded file.
        wipeAppData(app)
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[SpendlesViewModel::class.java]
        // uiState runs only while collected, as it does under the screens.
        collector = CoroutineScope(Dispatchers.Main).launch { vm.uiState.collect {} }
        // All three must hold, since readiness alone does not mean the ledger and goals have
        // arrived.
        await { state.isReady && state.allTransactions.size == 33 && state.evaluatedGoals.size == 2 }
    }

    @After
    fun tearDown() {
        // Collection stops before the store is cleared and the database is closed and forgotten.
        collector.cancel()
        store.clear()
        SpendlesDatabase.getInstance(app).close()
        forgetDatabase()
        // Without this, a later test's sheets calls would still go to the stopped mock server.
        System.clearProperty("spendles.sheets.baseUrl")
    }

    /**
     * Waits up to 10 s; the text names what is awaited and the readiness, row count, goal count
     * and snackbar at that moment.
     */
    private fun await(what: String = "condition", check: () -> Boolean) = idleMainLooperUntil(10_000, {
        "waiting for $what: ready=${state.isReady} txs=${state.allTransactions.size} goals=${state.evaluatedGoals.size} msg=${state.snackbarMessage}"
    }, check)

    /**
     * Semicolon-separated, fully quoted columns in the order the CSV loader reads.
     */
    private val csvHeader = "\"Date\";\"Name / Description\";\"Account\";\"Counterparty\";\"Code\";\"Debit/credit\";\"Amount (EUR)\";\"Transaction type\";\"Notifications\";\"Resulting balance\""
    /**
     * Every row shares one account, code and transaction type; dates are yyyyMMdd and amounts use
     * a decimal comma.
     */
    private fun csvRow(date: String, name: String, amount: String, balance: String) =
        "\"$date\";\"$name\";\"NL88INGB0001234567\";\"\";\"BA\";\"Af\";\"$amount\";\"Betaalautomaat\";\"\";\"$balance\""

    @Test
    fun uiStateIsBuiltFromTheSeededLedger() {
        // The live month is the newest ledger month (2026-11); THIS_MONTH is the default period.
        val shared = state.accountSummaries.first { it.account.bankClassifier == "2 A&S" }
        assertEquals(17546.64, shared.latestBalance, 0.001) // the newest row's balance
        assertEquals(14, shared.transactionCount) // every month counts here
        assertEquals(10108.79, shared.periodCredits, 0.001) // only November's credits
        // Open accounts only: the closed "1 Alex" account stays out of the household total.
        assertEquals(17546.64 + 3304.19 + 4760.06 - 386.90 - 230.79, state.totalHouseholdBalance, 0.001)
        assertEquals(8700.0, state.periodIncome, 0.001)

        // Expense slices: largest first, shares of the period's expenses adding up to 100 %.
        val slices = state.categorySlices
        assertEquals(listOf("FOOD" to 571.74, "ITEMS" to 176.23, "LEISURE" to 143.62, "BILLS" to 73.0, "BANK" to 6.5),
            slices.map { it.category.name to Math.round(it.spentOut * 100) / 100.0 })
        // Rounded shares may not add to exactly 100, hence the 0.01 tolerance.
        assertEquals(100.0, slices.sumOf { it.sharePercent.toDouble() }, 0.01)

        // Alerts: listed from 75 % of the limit or when watched; over budget first (a watched zero
        // budget with spend counts as over), then by the share used.
        val alerts = state.budgetAlerts
        // Eleven alerts in this order; the first five are the over-budget ones counted below.
        assertEquals(listOf("Savings", "Snacks", "Utility", "Restaurant", "Fees", "Credit Card", "Gifts", "Transfer", "Product", "Groceries", "Travel"),
            alerts.map { it.className })
        assertEquals(5, alerts.count { it.isOverBudget })
        assertEquals(389.36, alerts.first { it.className == "Groceries" }.spentOut, 0.001)
    }

    @Test
    fun manualDraftsKeepBetweenOneAndTwentyRowsAndBlankRowsAreNotSaved() {
        await { state.manualDrafts.size == 1 }
        assertTrue(state.manualDrafts.single().details.isBlank())
        // A blank row cannot be saved; the ledger stays as it was.
        var saved = false
        // The callback fires only on a successful save, so saved staying false shows the refusal.
        vm.saveManualDrafts(null) { saved = true }
        await { state.snackbarMessage != null }
        assertEquals("Complete Details and Credit or Debit for every row before saving", state.snackbarMessage)
        assertFalse(saved)

        repeat(25) { vm.addManualDraftRow() }
        // 25 additions stop at the 20-row cap.
        await { state.manualDrafts.size == 20 }
        // Removing every row still leaves one, the minimum.
        state.manualDrafts.forEach { vm.removeManualDraftRow(it.localId) }
        await { state.manualDrafts.size == 1 }

        val id = state.manualDrafts.single().localId
        // "4,50" uses a decimal comma and is stored as a 4.5 debit.
        vm.updateManualDraft(id) { it.copy(details = "Bakery Corner", debitText = "4,50") }
        vm.saveManualDrafts(null) { saved = true }
        // After a save the form starts over with one blank row.
        await("save") { saved && state.allTransactions.size == 34 && state.manualDrafts.singleOrNull()?.details == "" }
        val row = state.allTransactions.first { it.details == "Bakery Corner" }
        assertEquals(4.5, row.debit, 0.001)
    }

    @Test
    fun forecastMonthSelectionRefusesMonthsOutsideTheEditableRange() {
        val months = state.selectableForecastMonths
        val before = state.selectedForecastMonthYm
        // 2020-01 lies before the editable range, so the selection stays at its old value.
        vm.selectForecastMonth("2020-01")
        await { state.snackbarMessage != null }
        assertEquals("Past months cannot be edited in Forecast. View them below under Past Months.", state.snackbarMessage)
        assertEquals(before, state.selectedForecastMonthYm)

        // Any listed month is accepted; this assumes at least four are offered.
        vm.selectForecastMonth(months[3])
        await { state.selectedForecastMonthYm == months[3] }
    }

    @Test
    fun csvLoadClassifiesRowsFlagsDuplicatesAndCommitsToTheSandboxLedger() {
        // Set before loading so each triage item takes this account.
        vm.setTriageTargetAccount("2 A&S")
        val csv = listOf(
            csvHeader,
            csvRow("20261118", "Jumbo Fresh Market", "128,10", "17546,64"), // already in the ledger
            csvRow("20261127", "Albert Heijn Supermarket", "64,25", "17482,39"), // known details
            csvRow("20261128", "Gamma Bouwmarkt 12", "19,40", "17462,99"),
        ).joinToString("\n")
        // The first row repeats a ledger row, the second has known details and the third has
        // unknown details.
        vm.loadCsvContent("dec.csv", csv)
        await("triage") { state.csvTriage.items.size == 3 }

        // Items keep the CSV's row order.
        val (dup, known, unknown) = state.csvTriage.items
        assertEquals("dec.csv", state.csvTriage.sourceFileName)
        assertTrue(state.csvTriage.items.all { it.bankClassifier == "2 A&S" })
        // The duplicate points at the ledger row and starts excluded from the commit.
        assertEquals("Jumbo Fresh Market", dup.duplicateOf?.details)
        assertFalse(dup.includeInCommit)
        assertEquals("Groceries" to ConfidenceLevel.HIGH, known.assignedClass to known.confidence)
        assertTrue(known.includeInCommit && unknown.includeInCommit)
        assertEquals(ConfidenceLevel.LOW, unknown.confidence)

        vm.updateTriageItemBank(unknown.localId, "4 BOI")
        // Only the two included items are written: 33 + 2 = 35, and the duplicate stays out.
        vm.commitTriageQueue(null)
        await("commit") { state.allTransactions.size == 35 && state.csvTriage.items.isEmpty() }
        assertFalse(state.csvTriage.isCommitting)
        assertEquals("4 BOI", state.allTransactions.first { it.details == "Gamma Bouwmarkt 12" }.bankClassifier)
        // One Jumbo row shows the duplicate was not added again.
        assertEquals(1, state.allTransactions.count { it.details == "Jumbo Fresh Market" })
        // Clearing keeps the chosen target account.
        assertEquals("2 A&S", state.csvTriage.targetBankClassifier)
    }

    @Test
    fun reclassifyingWithALearnedRuleClassifiesLaterImports() {
        val tx = state.allTransactions.first { it.details == "Coolblue Home Office Hub" }
        // learnRule = true stores a rule from this row's details as well as changing its class.
        vm.updateTransactionClass(tx, "Media", "4 BOI", learnRule = true)
        await { state.allTransactions.first { it.id == tx.id }.className == "Media" && state.snackbarMessage != null }
        assertEquals("Updated to Media (BOI)", state.snackbarMessage)

        // Differently cased details with an extra suffix still match the learned rule.
        vm.loadCsvContent("jan.csv", listOf(csvHeader, csvRow("20270105", "COOLBLUE Home Office Hub NL", "12,00", "100,00")).joinToString("\n"))
        await("triage") { state.csvTriage.items.size == 1 }
        val item = state.csvTriage.items.single()
        assertEquals("Media", item.assignedClass)
        // matchReason is also the assertion message, so a failure shows what matched instead.
        assertTrue(item.matchReason, item.matchReason.startsWith("Learned rule"))
    }

    @Test
    fun completeAndSpendLogsTheSpendMarksTheGoalAndFiresConfettiOnce() {
        val goal = state.evaluatedGoals.first().goal
        // Completes the first goal and logs a 120 spend on "2 A&S" under "Product".
        vm.completeAndSpendGoal(null, goal, 120.0, "2 A&S", "Product", true)
        await("confetti") { vm.goalConfettiEvent.value != null }
        assertEquals(goal.title, vm.goalConfettiEvent.value)
        // The spend is one new row, so the ledger grows from 33 to 34.
        await { state.evaluatedGoals.first { it.goal.id == goal.id }.goal.isCompleted && state.allTransactions.size == 34 }
        val spent = state.allTransactions.first { it.details == "Goal Completed: ${goal.title}" }
        assertEquals(120.0 to "2 A&S", spent.debit to spent.bankClassifier)
        // The spend's balance is the account's latest 17546.64 less 120, that is 17426.64.
        assertEquals(17546.64 - 120.0, spent.balance!!, 0.001)
        // Consuming resets the event to null, so the confetti fires once per completion.
        vm.consumeGoalConfetti()
        assertNull(vm.goalConfettiEvent.value)
    }

    @Test
    fun aFailedLiveCommitReleasesTheCommitButton() {
        val sheets = MockWebServer().apply {
            dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
                // Every request fails with 500, whatever its path.
                override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setResponseCode(500)
            }
            // Port 0 lets the system pick a free port, read back below through sheets.port.
            start(InetAddress.getByName("localhost"), 0)
        }
        // Sends the sheets calls to the mock server; tearDown removes the property.
        System.setProperty("spendles.sheets.baseUrl", "http://localhost:${sheets.port}/")
        try {
            runBlocking {
                // Written straight through the repository, so the refusal that setLiveMode gives
                // without a linked sheet is never hit.
                PreferencesRepository(app).saveSpreadsheetConnection("sheet-1", "Household", "Transactions")
                PreferencesRepository(app).setLiveMode(true)
            }
            await { state.preferences.isLiveMode }
            // Sets the token directly instead of going through consent.
            vm.cachedAccessToken = "token"
            vm.loadSampleIngCsv()
            await("triage") { state.csvTriage.items.isNotEmpty() }
            vm.commitTriageQueue(null)
            // Waits for a message other than the one the sample load shows: non-null and not
            // starting with "Parsed".
            await("failure") { state.snackbarMessage?.startsWith("Parsed") == false }
            assertFalse(state.csvTriage.isCommitting)
            // The four sample rows stay queued after the failure.
            assertEquals(4, state.csvTriage.items.size) // the queue stays for another try
            assertTrue(sheets.requestCount > 0)
        } finally {
            // In finally so the server stops even when an assertion fails.
            sheets.shutdown()
        }
    }
}
