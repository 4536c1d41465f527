/*
 * Checks SpendlesViewModel's transaction split and two refusals directly, over a freshly wiped and
 * reloaded ledger. setUp builds the view model, keeps uiState collected on the main dispatcher and
 * waits for all 33 ledger rows. tearDown stops the collector, then closes and forgets the database
 * so the next test opens a new one.
 */
package com.example.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.data.SpendlesDatabase
import com.example.forgetDatabase
import com.example.idleMainLooperUntil
import com.example.wipeAppData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the ledger members the screens' job tests do not reach: the split's balances and the refusals. */
@RunWith(RobolectricTestRunner::class)
class LedgerMembersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: SpendlesViewModel
    private val collector = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() = runBlocking {
        wipeAppData(app)
        vm = SpendlesViewModel(app)
        // uiState is shared only while collected.
        collector.launch { vm.uiState.collect {} }
        // 33 is the ledger's row count after the wipe; the tests below count against it.
        idleMainLooperUntil { vm.uiState.value.allTransactions.size == 33 }
    }

    @After
    fun tearDown() {
        collector.cancel()
        // Closing comes before forgetDatabase so the next test's getInstance opens a fresh file,
        // not a closed handle.
        SpendlesDatabase.getInstance(app).close()
        forgetDatabase()
    }

    /**
     * Reads the current state each call, so it sees rows written since the last look.
     */
    private fun rows(details: String) = vm.uiState.value.allTransactions.filter { it.details == details }

    @Test
    fun splitOfACreditRowAddsUpAndKeepsTheRunningBalance() {
        val salary = rows("Monthly Household Salary Deposit").single() // credit 8700.00, balance 18420.50
        // Splitting off the whole 8700 is refused; the amount must lie strictly between 0 and the
        // row's credit.
        vm.splitTransaction(salary, 8700.0)
        idleMainLooperUntil { vm.uiState.value.snackbarMessage != null }
        assertEquals("Split amount must be between €0 and €8,700.00", vm.uiState.value.snackbarMessage)
        assertEquals(listOf(salary), rows(salary.details))

        vm.splitTransaction(salary, 200.1)
        idleMainLooperUntil { rows(salary.details).size == 2 }
        // Sorting by credit, largest first, puts the remainder first: 8700 − 200.1 = 8499.9.
        val (first, second) = rows(salary.details).sortedBy { it.credit }.reversed()
        // The remainder's balance is 18420.5 − 200.1 = 18220.4, while the split-off part keeps the
        // original 18420.5.
        assertEquals(8499.9 to 18220.4, first.credit to first.balance)
        assertEquals(200.1 to 18420.5, second.credit to second.balance)
        assertEquals(0.0, first.debit + second.debit, 0.0)
    }

    @Test
    fun quickExpenseWithoutDetailsAndLiveModeWithoutASheetAreRefused() {
        // The details are blank, so the call is refused even though "12,50" is a valid positive
        // amount.
        vm.logQuickExpense(" ", "12,50", "Groceries", "2 A&S")
        idleMainLooperUntil { vm.uiState.value.snackbarMessage != null }
        assertEquals("Enter details and a positive amount", vm.uiState.value.snackbarMessage)
        // Clearing the message lets the next wait tell the second refusal apart from the first.
        vm.consumeSnackbar()
        idleMainLooperUntil { vm.uiState.value.snackbarMessage == null }

        vm.setLiveMode(true)
        idleMainLooperUntil { vm.uiState.value.snackbarMessage != null }
        assertEquals("Link a Google Sheet first in Sheet Sync settings", vm.uiState.value.snackbarMessage)
        // The refusal leaves the preference off and the ledger at its 33 rows.
        assertFalse(vm.uiState.value.preferences.isLiveMode)
        assertEquals(33, vm.uiState.value.allTransactions.size)
    }
}
