package com.example.jobs

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.stubs.GoogleSignInStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

const val LEDGER_SHEET = "1sPnDlEsHoUsEhOlDlEdGeR2026stub"

/** Scrolls the wizard's list to [tag], then taps it. */
fun AppRule.tapWizard(tag: String) = tapIn("sync_wizard_list", tag)

/** Waits for the consent screen SpendlesRoot launches (a new one after [previous]), then answers it. */
fun AppRule.answerConsent(approve: Boolean = true, previous: Any? = null) {
    waitUntil(10_000) { waitForIdle(); shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== previous } }
    GoogleSignInStub.answerConsent(activity, approve)
}

/** Opens the wizard from the dashboard and connects Google, approving the first consent. */
fun AppRule.connectGoogle() {
    waitForText("Household balance")
    onNodeWithTag("dashboard_open_sync_wizard").performClick()
    tapWizard("sync_connect_drive_button")
    answerConsent()
    waitForText("sam.example@gmail.com · Connected")
}

/** Scrolls the dashboard's list until a node with [text] shows. */
fun AppRule.dashboardShows(text: String) = onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text))

/** A user links the stand-in's ledger sheet through the wizard as offered; the app is then live. */
fun AppRule.linkLedgerSheet() {
    connectGoogle()
    tapWizard("sync_continue_button")
    waitForTag("sync_drive_item_$LEDGER_SHEET")
    tapWizard("sync_drive_item_$LEDGER_SHEET")
    waitForTag("sync_tab_Transactions")
    tapWizard("sync_confirm_tab_button")
    waitForTag("sync_confirm_sync_button")
    tapWizard("sync_confirm_sync_button")
    waitForText("Live Google Sheet")
}

/** J20–J22: the sheet sync wizard, the dashboard's refresh and the OAuth consent round trip, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SheetSyncJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    // J20: connect, list and search Drive, open by URL, pick a tab, inspect and map its columns, sync.
    @Test
    fun wizardLinksASheetAndSyncsItsRowsIntoTheLedger() {
        compose.connectGoogle()
        compose.tapWizard("sync_continue_button")
        compose.waitForTag("sync_drive_item_$LEDGER_SHEET")
        compose.onNodeWithTag("sync_drive_item_1tRiPpLaNnErStUbSheet").assertExists()
        compose.onNodeWithText("Old ledger 2019").assertDoesNotExist()
        compose.onNodeWithTag("sync_drive_search_field").performTextInput("trip")
        compose.onNodeWithTag("sync_drive_item_$LEDGER_SHEET").assertDoesNotExist()
        compose.onNodeWithTag("sync_drive_search_field").performTextReplacement("")
        // The harmless mistake: Open with a blank link.
        compose.tapWizard("sync_open_url_button")
        compose.onNodeWithTag("sync_error_text").assertTextEquals("Enter a valid Google Sheet link or ID")
        // A mistyped link is refused, and stays in the field to be corrected.
        val typo = "https://docs.google.com/spreadsheets/d/${LEDGER_SHEET}x/edit#gid=1807"
        compose.onNodeWithTag("sync_url_field").performTextInput(typo)
        compose.tapWizard("sync_open_url_button")
        compose.idleUntil { compose.hasNodeTagged("sync_error_text") && !compose.shows("Enter a valid Google Sheet link or ID") }
        compose.onNodeWithTag("sync_url_field").assertTextContains(typo)
        compose.onNodeWithTag("sync_url_field").performTextReplacement("https://docs.google.com/spreadsheets/d/$LEDGER_SHEET/edit#gid=1807")
        compose.tapWizard("sync_open_url_button")
        compose.waitForTag("sync_tab_Joint 2025")
        compose.onNodeWithTag("sync_selected_spreadsheet").assertTextEquals("Household Ledger 2026")
        compose.tapWizard("sync_tab_Joint 2025")
        compose.tapWizard("sync_confirm_tab_button")
        compose.waitForTag("sync_header_row_text")
        // Auto-match finds the header under the title and blank rows; another header row re-reads the columns.
        compose.onNodeWithTag("sync_header_row_text").assertTextEquals("3")
        compose.onNodeWithTag("sync_auto_credit", useUnmergedTree = true).assertExists()
        compose.tapWizard("sync_header_row_minus")
        compose.waitForText("A · Column A")
        compose.onNodeWithTag("sync_auto_credit", useUnmergedTree = true).assertDoesNotExist()
        compose.tapWizard("sync_header_row_plus")
        compose.waitForText("A · Transaction date")
        // The user maps Details to another column, then lets auto-match put it back.
        val details = compose.onNodeWithTag("sync_field_value_details", useUnmergedTree = true)
        details.assertTextEquals("C · Details")
        compose.tapWizard("sync_field_details")
        compose.onNodeWithTag("sync_column_option_A").performClick()
        details.assertTextEquals("A · Transaction date")
        compose.tapWizard("sync_rerun_automatch_button")
        details.assertTextEquals("C · Details")
        compose.tapWizard("sync_confirm_sync_button")
        compose.waitForText("Synced 2 rows from 'Household Ledger 2026 · Joint 2025'")
        compose.onNodeWithText("Live Google Sheet").assertExists()
        compose.dashboardShows("Rent December")
    }

    // J20: back, the step chips, reset, close and disconnect.
    @Test
    fun wizardGoesBackResetsClosesAndDisconnects() {
        compose.connectGoogle()
        compose.tapWizard("sync_continue_button")
        compose.waitForTag("sync_drive_item_$LEDGER_SHEET")
        compose.tapWizard("sync_drive_item_$LEDGER_SHEET")
        compose.waitForTag("sync_tab_Transactions")
        compose.tapWizard("sync_wizard_back_button")
        compose.onNodeWithTag("sync_step_connect_drive").assertIsSelected()
        compose.tapWizard("sync_step_select_sheet_and_tab")
        compose.onNodeWithTag("sync_selected_spreadsheet").assertTextEquals("Household Ledger 2026")
        compose.tapWizard("sync_reset_button")
        compose.onNodeWithTag("sync_step_connect_drive").assertIsSelected()
        compose.tapWizard("sync_step_select_sheet_and_tab")
        compose.onNodeWithTag("sync_selected_spreadsheet").assertDoesNotExist()
        compose.onNodeWithTag("sync_drive_item_$LEDGER_SHEET").assertExists()
        compose.tapWizard("sync_close_button")
        compose.waitForText("Household balance")
        compose.onNodeWithTag("dashboard_open_sync_wizard").performClick()
        compose.tapWizard("sync_disconnect_button")
        compose.waitForText("Signed out of Google account")
        compose.onNodeWithTag("sync_connect_drive_button").assertExists()
        assertEquals(1, GoogleSignInStub.signOutCount)
    }

    // J21: a row changed in the sheet shows in the ledger after the dashboard's Refresh.
    @Test
    fun refreshBringsInARowChangedInTheSheet() {
        compose.waitForText("Household balance")
        // The harmless mistake: Refresh before any sheet is linked.
        compose.onNodeWithTag("dashboard_refresh_sheet").performClick()
        compose.waitForText("Link a Google Sheet first in Sheet Sync settings")
        compose.linkLedgerSheet()
        val sheet = app.standInLedgerTab
        sheet.set(5, 4, "Osteria Bistro Lunch")
        sheet.set(5, 6, "€80.00")
        compose.onNodeWithTag("dashboard_refresh_sheet").performClick()
        compose.waitForText("Refreshed 5 rows")
        compose.onNodeWithText("1 rows · in €0.00 · out €80.00").assertExists()
        compose.dashboardShows("Osteria Bistro Lunch")
    }

    // J22: the consent is asked, a cancel is reported, and the approved token is what the stand-in accepts.
    @Test
    fun consentIsAskedAnsweredAndItsTokenUsed() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("dashboard_open_sync_wizard").performClick()
        compose.tapWizard("sync_connect_drive_button")
        compose.answerConsent(approve = false)
        compose.waitForText("Google Drive & Sheets authorization was cancelled.")
        val cancelled = shadowOf(compose.activity).lastIntentSenderRequest
        compose.tapWizard("sync_connect_drive_button")
        compose.answerConsent(previous = cancelled)
        compose.waitForText("sam.example@gmail.com · Connected")
        compose.tapWizard("sync_continue_button")
        compose.waitForTag("sync_drive_item_$LEDGER_SHEET")
        // The token is kept: reloading the Drive list asks no second consent.
        val approved = shadowOf(compose.activity).lastIntentSenderRequest
        app.standIns.google.spreadsheet(LEDGER_SHEET)!!.modifiedTime = "2026-12-24T08:00:00.000Z"
        compose.tapWizard("sync_refresh_drive_button")
        compose.waitForText("Sam Example · 2026-12-24")
        assertSame(approved, shadowOf(compose.activity).lastIntentSenderRequest)
    }
}
