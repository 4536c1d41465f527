package com.example.jobs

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
import com.example.idleMainLooperUntil
import com.example.stubs.GoogleApisStub

// Steps the dashboard, ledger and manual-add job tests share (DashboardJobsTest, LedgerJobsTest,
// ManualAddJobsTest). Those run on a tall screen of the default width ("h2000dp"): a wider one
// makes a text field in a dialog keep Compose from idling under Robolectric (robolectric#8460).

/** Waits for [condition], idling the main looper and Compose between checks: Room and DataStore answer through the looper. */
fun AppRule.idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    idleMainLooperUntil(timeoutMs, { "the screen shows ${screenTexts()}" }) { waitForIdle(); condition() }

private fun AppRule.screenTexts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun AppRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.hasNodeTagged(tag: String) = onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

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

/** In the open LockedClassAndAccountDialog: scrolls its class list to [className] and picks it, and the account if given. */
fun AppRule.pickClassAndAccount(className: String, bankClassifier: String? = null) {
    val classList = SemanticsMatcher("class list") { node ->
        node.children.any { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("class_option_") == true }
    }
    onNode(hasScrollToIndexAction() and classList).performScrollToNode(hasTestTag("class_option_$className"))
    onNodeWithTag("class_option_$className").performClick()
    bankClassifier?.let { onNodeWithTag("account_option_$it").performClick() }
}

/** From the dashboard, opens the ledger's rows. */
fun AppRule.openLedger() {
    waitForText("Household balance")
    tapIn("dashboard_list", "dashboard_open_ledger")
    idleUntil { hasNodeTagged("transactions_list") }
}

/** The stand-in's Transactions tab of the ledger sheet. */
val FreshApp.standInLedgerTab: GoogleApisStub.Sheet get() = standIns.google.spreadsheet(LEDGER_SHEET)!!.sheets.first()
