package com.example.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement

// Steps the Budgets, Foresight and Goals job tests share: most rows start below the window, so
// the screen's list scrolls to one (once Room has delivered it) before it is touched.

fun AppRule.showInList(matcher: SemanticsMatcher) {
    waitUntil(10_000) { runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess }
    waitForIdle()
}

fun AppRule.showInList(tag: String) = showInList(hasTestTag(tag))

fun AppRule.tapInList(tag: String) {
    showInList(tag)
    onNodeWithTag(tag).performClick()
    waitForIdle()
}

fun AppRule.typeInList(tag: String, text: String) {
    showInList(tag)
    onNodeWithTag(tag).performTextReplacement(text)
}

fun AppRule.waitForNode(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForNoTag(tag: String) =
    waitUntil(10_000) { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

/**
 * Swipes away the snackbars on show, as a user would before tapping what one covers: a snackbar
 * sits over the bottom of the screen and takes the taps meant for a control under it.
 */
fun AppRule.dismissSnackbars() {
    val shown = SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)
    repeat(5) {
        val nodes = onAllNodes(shown).fetchSemanticsNodes()
        if (nodes.isEmpty()) return
        nodes.forEach { runOnUiThread { it.config[SemanticsActions.Dismiss].action?.invoke() } }
        waitForIdle()
    }
}
