/*
 * Drives TransactionsSheetService and SpendlesRepository against local servers started by
 * StandIns, which answer the Sheets, Drive and sign-in calls. Each test gets new servers, an
 * in-memory Room database and a repository over it, closed again in reverse order. The tests
 * follow the app's flow: list a spreadsheet's tabs, auto-match a tab's columns, connect and sync
 * it into the ledger, write live rows back and resync, list Drive files, and take the consent step
 * that yields an access token.
 */
package com.example.data

import android.app.Application
import android.content.Intent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.domain.LedgerTransaction
import com.example.domain.SheetColumnMapping
import com.example.stubs.GoogleSignInStub
import com.example.stubs.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's Sheets, Drive and sign-in calls (TransactionsSheetService, SpendlesRepository) against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class SheetsAgainstStandInsTest {
    /**
     * The token the sign-in stub issues; the checks below show an empty, null or other token
     * getting a 401.
     */
    private val token = GoogleSignInStub.ACCESS_TOKEN
    private val sheetId = "1sPnDlEsHoUsEhOlDlEdGeR2026stub"
    private lateinit var stands: StandIns
    private lateinit var service: TransactionsSheetService
    private lateinit var db: SpendlesDatabase
    private lateinit var prefs: PreferencesRepository
    private lateinit var repo: SpendlesRepository

    @Before
    fun setUp() {
        stands = StandIns.start()
        val context = ApplicationProvider.getApplicationContext<Application>()
        service = TransactionsSheetService(context)
        // In memory, so each test's ledger starts empty and the file that getInstance opens is
        // never touched.
        db = Room.inMemoryDatabaseBuilder(context, SpendlesDatabase::class.java).build()
        prefs = PreferencesRepository(context)
        repo = SpendlesRepository(db, prefs, service)
    }

    @After
    fun tearDown() {
        db.close()
        stands.close()
    }

    /**
     * Sorted by sheet row so assertions index rows in sheet order, not in the order the flow emits
     * them.
     */
    private suspend fun ledger() = repo.transactions.first().sortedBy { it.sheetRowIndex }

    @Test
    fun tabsThenInspectWithAutoMatchThenSyncATabIntoTheLedger() = runBlocking {
        // A full spreadsheet URL is accepted where the bare id would also do.
        val (title, tabs) = service.fetchSpreadsheetTabs("https://docs.google.com/spreadsheets/d/$sheetId/edit#gid=0", token).getOrThrow()
        assertEquals("Household Ledger 2026", title)
        assertEquals(listOf("Transactions", "Joint 2025"), tabs.map { it.title })

        // Header on row 3 under a title row, columns in another order than the defaults.
        val match = service.inspectTabColumns(sheetId, "Joint 2025", SheetColumnMapping(), accessToken = token).getOrThrow()
        // The header sits on row 3 under a title row; each field's column is found from its header
        // text, and all eight fields match.
        assertEquals(3, match.headerRowNumber)
        assertEquals(SheetColumnMapping("A", "H", "B", "G", "C", "D", "E", "F", 3), match.mapping)
        assertEquals(8, match.matchedFields.size)

        // The tab name matches regardless of case and the real name comes back; rows 4 and 5,
        // under the header, become live ledger rows that keep their sheet row index.
        val payload = repo.connectAndSyncGoogleSheet(token, sheetId, "joint 2025", match.mapping).getOrThrow()
        assertEquals("Joint 2025", payload.resolvedTabName)
        val rows = ledger()
        assertEquals(listOf(4, 5), rows.map { it.sheetRowIndex })
        assertTrue(rows.all { it.isLiveSheetRow })
        assertEquals(listOf("Rent December", "Lidl"), rows.map { it.details })
        assertEquals("2025-12-01", rows[0].dateIso)
        assertEquals(1600.0, rows[0].debit, 0.0)
        assertEquals(11945.80, rows[1].balance!!, 1e-9)
    }

    @Test
    fun liveAppendAndDeleteChangeTheSheetAndResyncTheLedger() = runBlocking {
        // Synced before live mode is turned on, so the commit below writes to the sheet with the
        // token.
        repo.connectAndSyncGoogleSheet(token, sheetId, "Transactions", SheetColumnMapping()).getOrThrow()
        prefs.setLiveMode(true)
        assertEquals(5, ledger().size)

        val added = LedgerTransaction(dateIso = "2026-11-20", bankClassifier = "4 BOI", className = "Media",
            details = "Spotify Duo", credit = 0.0, debit = 17.99, balance = null)
        assertEquals(1, repo.commitTriagedTransactions(listOf(added), token).getOrThrow())
        // Row 7 held only a running balance, so it counts as free and takes the new row.
        val sheet = stands.google.spreadsheet(sheetId)!!.sheets[0]
        // The row shows the order the default mapping writes: date, an empty column, bank, class,
        // details, an empty credit, the debit, and the balance cell that was already in the row.
        assertEquals(listOf("2026-11-20", "", "4 BOI", "Media", "Spotify Duo", "", "17.99", "€18,204.70"), sheet.rows[6])
        val spotify = ledger().single { it.details == "Spotify Duo" }
        assertEquals(7, spotify.sheetRowIndex)
        assertEquals(17.99, spotify.debit, 0.0)

        val utility = ledger().single { it.details == "Vattenfall Electricity" }
        // Deleting removes the sheet row, so the rows below shift up: after the resync the added
        // row moves from 7 to 6.
        repo.deleteTransaction(utility, token).getOrThrow()
        assertFalse(sheet.rows.any { "Vattenfall Electricity" in it })
        val after = ledger()
        assertEquals(5, after.size)
        assertEquals(6, after.single { it.details == "Spotify Duo" }.sheetRowIndex)
    }

    @Test
    fun driveListProfileAndMissingToken() = runBlocking {
        // Trashed spreadsheets and other files stay out; the newest first.
        val files = service.listUserSpreadsheets(token).getOrThrow()
        // Only spreadsheets that are not trashed are listed, the most recently modified first.
        assertEquals(listOf("Household Ledger 2026", "Trip planner"), files.map { it.name })
        assertEquals("2026-11-28", files[0].modifiedTime)
        assertEquals("Alex Example", files[1].ownerName)
        // The Drive profile yields email and name; the third field comes back empty.
        assertEquals(AuthenticatedGoogleUser("sam.example@gmail.com", "Sam Example", ""), service.fetchDriveProfileUser(token))

        // Each API reports failure with its own prefix and the 401 status.
        assertTrue(service.listUserSpreadsheets("").exceptionOrNull()!!.message!!.startsWith("Drive API 401"))
        assertTrue(service.fetchSpreadsheetTabs(sheetId, null).exceptionOrNull()!!.message!!.startsWith("Sheets API 401"))
        assertTrue(service.deleteTransactionRow("expired", sheetId, "Transactions", 2).exceptionOrNull()!!.message!!.contains("401"))
    }

    @Test
    fun authorizationAsksConsentOnceThenIsReady() = runBlocking {
        // Before consent the first step asks for it; a null intent, or one carrying no token,
        // fails instead.
        assertTrue(service.authenticateAndAuthorizeDriveAndSheets(null, null) is SheetsAuthStepResult.NeedsConsent)
        assertTrue(service.extractTokenFromConsentIntent(null).isFailure)
        assertEquals("Google Drive & Sheets authorization was cancelled.", service.extractTokenFromConsentIntent(Intent()).exceptionOrNull()!!.message)
        // The approved result yields the token, and after it the same step returns Ready at once.
        assertEquals(token, service.extractTokenFromConsentIntent(GoogleSignInStub.approvedConsentResult()).getOrThrow())

        // Consent given: the token comes at once, with the user from Drive's profile.
        val ready = service.authenticateAndAuthorizeDriveAndSheets(null, null) as SheetsAuthStepResult.Ready
        assertEquals(token, ready.accessToken)
        assertEquals("sam.example@gmail.com", ready.user!!.email)

        // Signing out resets consent, so the step asks again.
        service.signOutGoogle()
        assertNotNull(service.authenticateAndAuthorizeDriveAndSheets(null, null) as? SheetsAuthStepResult.NeedsConsent)
    }
}
