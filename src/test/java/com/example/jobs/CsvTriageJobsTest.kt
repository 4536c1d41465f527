package com.example.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J14: CSV import with triage, from the dashboard's "CSV Import" button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CsvTriageJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    /** The user picks [name] in the system document picker; the provider serves it as [content]. */
    private fun pickFile(name: String, content: InputStream) {
        compose.onNodeWithTag("pick_csv_file_button").performClick()
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + Uri.encode("Download/$name"))
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, content)
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The snackbar sits over the commit footer: the user waits for it to go. */
    private fun AppRule.waitGone(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** From the dashboard; the statements' account, ING Shared, is the default target. */
    private fun openCsvImport() {
        compose.onNodeWithTag("dashboard_open_csv_triage").performClick()
        compose.onNodeWithText("ING Shared (2 A&S)").assertIsSelected()
    }

    private fun row(details: String, control: SemanticsMatcher) = compose.onNode(control and hasAnySibling(hasText(details)))

    // J14 in sandbox: sample and clear, a picked statement verified and triaged, then committed locally.
    @Test
    fun triagesAPickedStatementAndCommitsItLocally() {
        compose.waitForText("Household balance")
        openCsvImport()
        compose.onNodeWithTag("load_sample_csv_button").performClick()
        compose.waitForText("ING_2 D&R_Nov2026.csv · ING Bank Statement")
        // The sample carries on from ING Shared's last balance.
        compose.onNodeWithText("4 rows · Closing €21,684.89 · Matched").assertExists()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("ING_2 D&R_Nov2026.csv · ING Bank Statement").assertDoesNotExist()
        compose.onNodeWithTag("commit_triage_button").assertDoesNotExist()
        // A cloud file that the provider can't read just now is left out.
        pickFile("cloud.csv", object : InputStream() {
            override fun read(): Int = throw IOException("Not available offline")
        })
        compose.onNodeWithTag("commit_triage_button").assertDoesNotExist()
        // The harmless mistake: a picked file with no transactions leaves the queue empty.
        pickFile("notes.csv", "just some notes\n".byteInputStream())
        compose.waitForText("No readable transactions found in notes.csv")
        pickFile(
            "nov.csv",
            ("Date,Details,Credit,Debit,Balance\n" +
                "2026-11-24,ING Credit Card Monthly Settlement,408.79,408.79,17546.64\n" +
                "2026-11-30,Albert Heijn 2201,,45.60,17501.04\n").byteInputStream()
        )
        compose.waitForText("nov.csv · Standard CSV")
        // It carries on from the ledger's last balance; its first row is already in the ledger.
        compose.onNodeWithText("2 rows · Closing €17,501.04 · Matched").assertExists()
        compose.onNodeWithText("Duplicate of 2026-11-24 ING Credit Card Monthly Settlement").assertExists()
        compose.onNodeWithText("Keyword match: \"albert heijn\"").assertExists()
        compose.onNodeWithText("1 of 2 selected").assertExists()
        val settlementBox = row("ING Credit Card Monthly Settlement", isToggleable())
        settlementBox.performClick()
        compose.onNodeWithText("2 of 2 selected").assertExists()
        settlementBox.performClick()
        compose.onNodeWithText("1 of 2 selected").assertExists()
        // Class and bank of the new row.
        row("Albert Heijn 2201", hasContentDescription("Change class")).assertTextContains("Food · Groceries").performClick()
        compose.pickClassAndAccount("Snacks", "3 Sam")
        compose.onNodeWithTag("class_dialog_confirm").performClick()
        row("Albert Heijn 2201", hasContentDescription("Change class")).assertTextContains("Food · Snacks")
        compose.onNodeWithText("2026-11-30 · ING Sam (3 Sam) · Bal €17,501.04").assertExists()
        compose.waitGone("Parsed 2 rows (Standard CSV)")
        compose.onNodeWithText("Commit Rows").performClick()
        compose.waitForText("Added 1 row(s) to local ledger")
        compose.onNodeWithTag("commit_triage_button").assertDoesNotExist()
        compose.onNodeWithTag("csv_triage_back_button").performClick()
        compose.dashboardShows("2026-11-30 · Snacks · ING Sam")
    }

    // J14 in live mode: the committed rows go to the linked sheet.
    @Test
    fun commitsTheSampleToTheLinkedSheetInLiveMode() {
        compose.linkLedgerSheet()
        openCsvImport()
        compose.onNodeWithTag("load_sample_csv_button").performClick()
        compose.waitForText("4 of 4 selected")
        compose.waitGone("Parsed 4 rows (ING Bank Statement)")
        compose.onNodeWithText("Commit to Sheet").performClick()
        compose.waitForText("Wrote 4 row(s) to Transactions sheet")
        val rows = app.standInLedgerTab.rows
        assertTrue(rows.any { r -> r.any { it.startsWith("NS Groep Reizigers") } })
        compose.onNodeWithTag("csv_triage_back_button").performClick()
        compose.dashboardShows("NS Groep Reizigers · Train ticket")
    }
}
