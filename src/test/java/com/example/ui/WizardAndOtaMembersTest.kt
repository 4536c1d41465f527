/*
 * Robolectric tests that drive SpendlesViewModel directly: one points an OTA download at a
 * MockWebServer that answers 404 and checks the resulting state, the other walks the sheet sync
 * wizard back, resets it and closes it. JUnit builds a new instance for each test, so each test
 * starts its own server and shuts it down afterwards.
 */
package com.example.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.data.OtaReleaseInfo
import com.example.data.OtaSourceType
import com.example.idleMainLooperUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Branches of the sync wizard and OTA members that the job tests do not reach. */
@RunWith(RobolectricTestRunner::class)
class WizardAndOtaMembersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a direct-APK release whose download URL points at the given path on the mock server;
     * only the URL varies between calls.
     */
    private fun release(path: String) = OtaReleaseInfo(OtaSourceType.DIRECT_APK, 7, "1.0.6", server.url(path).toString(), "", "", "", true)

    @Test
    fun failedDownloadShowsTheErrorAndStartsNoInstaller() {
        server.enqueue(MockResponse().setResponseCode(404))
        val vm = SpendlesViewModel(app)
        vm.downloadAndInstallOtaUpdate(release("/dl/missing.apk"))
        idleMainLooperUntil { vm.otaState.value.errorMessage != null }
        val state = vm.otaState.value
        assertTrue(state.errorMessage!!.contains("HTTP 404"))
        assertNull(state.downloadProgress)
        // No started activity shows that the failed download launched no installer.
        assertNull(shadowOf(app).nextStartedActivity)
        // The server saw exactly the release's path, so the 404 came from the URL the release
        // carried.
        assertEquals("/dl/missing.apk", server.takeRequest().path)
    }

    @Test
    fun wizardBackStopsAtTheFirstStepAndResetKeepsOnlyTheAccount() {
        val vm = SpendlesViewModel(app)
        // Seeds the backing state directly so the wizard starts at MAP_COLUMNS with a connected
        // account, a spreadsheet and a tab already chosen.
        vm._sheetSyncWizard.value = SheetSyncWizardUiState(
            step = SyncWizardStep.MAP_COLUMNS, isDriveConnected = true, connectedEmail = "a@b.c",
            selectedSpreadsheet = com.example.domain.DriveSpreadsheetItem("id1", "Ledger"), selectedTabName = "Transactions",
        )
        vm.wizardBack()
        assertEquals(SyncWizardStep.SELECT_SHEET_AND_TAB, vm.sheetSyncWizard.value.step)
        // One back moved MAP_COLUMNS to SELECT_SHEET_AND_TAB; two more must leave the wizard at
        // CONNECT_DRIVE, so extra backs are expected not to move past it.
        vm.wizardBack()
        vm.wizardBack()
        assertEquals(SyncWizardStep.CONNECT_DRIVE, vm.sheetSyncWizard.value.step)
        vm.resetSyncWizard()
        val reset = vm.sheetSyncWizard.value
        // After reset the connection and email survive while the spreadsheet and tab are cleared;
        // comparing one list shows all four values if it fails.
        assertEquals(listOf(true, "a@b.c", null, ""), listOf(reset.isDriveConnected, reset.connectedEmail, reset.selectedSpreadsheet, reset.selectedTabName))
        vm.closeSyncWizard()
        // Closing, unlike reset, restores the default state and drops the account as well.
        assertEquals(SheetSyncWizardUiState(), vm.sheetSyncWizard.value)
    }
}
