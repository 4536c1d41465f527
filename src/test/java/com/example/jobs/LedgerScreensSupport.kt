package com.example.jobs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.stubs.GoogleApisStub
import org.robolectric.Shadows.shadowOf

// Steps the dashboard, ledger and manual-add job tests share (DashboardJobsTest, LedgerJobsTest,
// ManualAddJobsTest). Those run on a tall screen of the default width ("h2000dp"): a wider one
// makes a text field in a dialog keep Compose from idling under Robolectric (robolectric#8460).

/** Waits for [condition], idling the main looper itself between checks: Room and DataStore answer through it. */
fun AppRule.idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out; the screen shows ${screenTexts()}" }
        Thread.sleep(20)
    }
}

private fun AppRule.screenTexts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun AppRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.hasNodeTagged(tag: String) = onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.awaitText(text: String) = idleUntil { shows(text) }

/** Lets the snackbar showing [text] time out (a short one lasts four seconds); it covers the bottom of the screen. */
fun AppRule.letSnackbarGo(text: String) {
    mainClock.advanceTimeBy(5_000)
    idleUntil { !shows(text) }
}

/** Scrolls the lazy list tagged [list] to [tag], then taps it. */
fun AppRule.tapIn(list: String, tag: String) {
    onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
    onNodeWithTag(tag).performClick()
}

private fun tagStartsWith(prefix: String) =
    SemanticsMatcher("testTag starts with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

/** The suffixes of the tags starting with [prefix], in screen order (ledger row ids, duplicate group ids). */
fun AppRule.taggedIds(prefix: String): List<String> =
    onAllNodes(tagStartsWith(prefix)).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix(prefix) }

/** In the open LockedClassAndAccountDialog: scrolls its class list to [className] and picks it, and the account. */
fun AppRule.pickClassAndAccount(className: String, bankClassifier: String) {
    val classList = SemanticsMatcher("class list") { node ->
        node.children.any { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("class_option_") == true }
    }
    onNode(hasScrollToIndexAction() and classList).performScrollToNode(hasTestTag("class_option_$className"))
    onNodeWithTag("class_option_$className").performClick()
    onNodeWithTag("account_option_$bankClassifier").performClick()
}

/** From the dashboard, opens the ledger's rows. */
fun AppRule.openLedger() {
    awaitText("Household balance")
    tapIn("dashboard_list", "dashboard_open_ledger")
    idleUntil { hasNodeTagged("transactions_list") }
}

/** The stand-in's Transactions tab of the ledger sheet. */
val FreshApp.standInLedgerTab: GoogleApisStub.Sheet get() = standIns.google.spreadsheet(LEDGER_SHEET)!!.sheets.first()
