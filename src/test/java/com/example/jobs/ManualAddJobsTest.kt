package com.example.jobs

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J13: draft rows on the manual-add screen opened from the ledger, saved to the sandbox ledger or the sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ManualAddJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    /**
     * Scrolls the draft list to the tag first, because controls further down are not composed
     * until they are scrolled into view.
     */
    private fun tap(tag: String) = compose.tapIn("manual_add_list", tag)

    private fun type(tag: String, text: String) {
        compose.onNodeWithTag("manual_add_list").performScrollToNode(hasTestTag(tag))
        // performTextInput adds to the field's text, so this helper relies on the field being
        // empty.
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    private fun openManualAdd() {
        compose.openLedger()
        compose.tapIn("transactions_list", "transactions_open_manual_add")
        // Waits for the first draft row, which the screen opens with.
        compose.idleUntil { compose.hasNodeTagged("manual_draft_0") }
    }

    // J13, sandbox
    @Test
    fun draftsAreEditedAndSavedToTheSandboxLedger() {
        openManualAdd()
        compose.waitForText("Saves to the sandbox ledger")
        compose.onNodeWithTag("manual_draft_class_0").assertTextEquals("Groceries · ING Shared")
        // The harmless mistake: saving the blank draft saves nothing.
        compose.onNodeWithTag("manual_add_save").performClick()
        compose.waitForText("Complete Details and Credit or Debit for every row before saving")
        // The blank draft is not ready, so nothing is counted.
        compose.onNodeWithTag("manual_add_ready_count").assertTextEquals("0 of 1 ready")
        // The snackbar covers the bottom of the screen, where the next taps land.
        compose.letSnackbarGo("Complete Details and Credit or Debit for every row before saving")
        type("manual_draft_details_0", "Window cleaner")
        type("manual_draft_debit_0", "35")
        tap("manual_draft_class_0")
        compose.pickClassAndAccount("Utility", "3 Sam")
        compose.onNodeWithTag("class_dialog_confirm").performClick()
        compose.waitForText("Utility · ING Sam")
        // A new row takes the last row's account; a third one is added and removed again.
        tap("manual_add_row")
        compose.idleUntil { compose.hasNodeTagged("manual_draft_1") }
        compose.onNodeWithTag("manual_draft_class_1").assertTextEquals("Groceries · ING Sam")
        type("manual_draft_details_1", "Bottle deposit")
        // A decimal comma is accepted: this shows later as +€2.50.
        type("manual_draft_credit_1", "2,50")
        tap("manual_add_row")
        type("manual_draft_details_2", "Left out")
        // The third draft has details but no amount, so it is not counted as ready.
        compose.waitForText("2 of 3 ready")
        tap("manual_draft_remove_2")
        compose.waitForText("2 of 2 ready")
        // The label shows the draft count against a limit of 20.
        compose.onNodeWithTag("manual_add_row").assertTextEquals("Add row (2/20)")
        compose.onNodeWithTag("manual_add_save").performClick()
        compose.waitForText("Added 2 transaction(s) to ledger")
        // Back on the ledger, with both rows in it.
        compose.waitForText("35 of 35 rows")
        compose.onNodeWithTag("transactions_search").performTextReplacement("window cleaner")
        compose.waitForText("1 of 35 rows")
        compose.waitForText("-€35.00")
        compose.onNodeWithTag("transactions_search").performTextReplacement("bottle deposit")
        compose.waitForText("+€2.50")
    }

    // J13, live
    @Test
    fun inLiveModeDraftsAreAppendedToTheSheet() {
        compose.linkLedgerSheet()
        // The sync snackbar is let go before the screen changes, so it covers nothing on the next
        // screen.
        compose.letSnackbarGo("Synced 5 rows from 'Household Ledger 2026 · Transactions'")
        openManualAdd()
        compose.waitForText("Appends to sheet tab Transactions")
        type("manual_draft_details_0", "Window cleaner")
        type("manual_draft_debit_0", "35")
        // The balance typed is not what ends up in the sheet's balance cell, as the check below
        // shows.
        type("manual_draft_balance_0", "18169.70")
        compose.onNodeWithTag("manual_add_save").performClick()
        compose.waitForText("Saved 1 manual transaction(s) to Google Sheet")
        // The sheet holds the new row, and the ledger now holds the sheet's rows.
        val tab = app.standInLedgerTab
        synchronized(app.standIns.google) {
            val row = tab.rows.single { "Window cleaner" in it }
            // The checked columns are the account "2 A&S", the default class, the details, an
            // empty credit and the debit as typed.
            assertEquals(listOf("2 A&S", "Groceries", "Window cleaner", "", "35"), row.subList(2, 7))
            // The row's running balance (a formula in the sheet) is kept, not overwritten.
            assertEquals("€18,204.70", row[7])
        }
        // The 5 synced rows plus the appended one make 6.
        compose.waitForText("6 of 6 rows")
    }
}
