package com.example.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.domain.GoalRealismTier
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J18 and J19 on the Goals tab. The sandbox seeds goal 1 "Amalfi Coast Escape" (1400 of 2400)
 * and goal 2 "Home Espresso Upgrade" (850 of 850, so it suggests being spent). The window is tall,
 * so a snackbar never covers the control a step taps, and no wider than 320dp: under Robolectric
 * a Material3 AlertDialog in a 411dp-wide window never lets Compose get idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1500dp")
class GoalsJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    private fun tap(tag: String, inList: Boolean = true) {
        if (inList) {
            compose.showInList(hasTestTag(tag))
            // A card's action row scrolls sideways too.
            compose.onNodeWithTag(tag).performScrollTo()
        } else {
            compose.waitForTag(tag)
        }
        compose.dismissSnackbars()
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    private fun inCard(id: Int, text: String) = hasAnyAncestor(hasTestTag("goal_card_$id")) and hasText(text)

    private fun unallocated() = compose.onNodeWithTag("goals_unallocated").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString()

    private fun top(tag: String) = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.top

    private fun openGoals() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("nav_goals").performClick()
        compose.showInList(hasTestTag("goal_card_1"))
    }

    // J18: a new goal is created, funded, drawn on, filled, edited, renamed and deleted.
    @Test
    fun createsFundsEditsRenamesAndDeletesAGoal() {
        openGoals()
        val pool = unallocated()
        tap("goals_new_goal")
        type("goal_editor_title", "Bike")
        type("goal_editor_target", "500")
        type("goal_editor_allocated", "100")
        type("goal_editor_month", "2027-03")
        tap("goal_editor_save", inList = false)
        compose.showInList(hasTestTag("goal_card_3"))
        compose.waitForNode(inCard(3, "€100.00 allocated · up to €500.00 · due 2027-03"))
        assertNotEquals(pool, unallocated())
        // Its realism is rated.
        val tiers = GoalRealismTier.entries.map { "${it.label} · " }
        assertTrue(compose.onAllNodes(hasAnyAncestor(hasTestTag("goal_card_3"))).fetchSemanticsNodes()
            .any { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { t -> tiers.any { t.startsWith(it) } } })

        type("goal_3_amount", "50")
        tap("goal_3_contribute")
        compose.waitForNode(inCard(3, "€150.00 allocated · up to €500.00 · due 2027-03"))
        type("goal_3_amount", "30")
        tap("goal_3_withdraw")
        compose.waitForNode(inCard(3, "€120.00 allocated · up to €500.00 · due 2027-03"))
        tap("goal_3_fill")
        compose.waitForNode(inCard(3, "€500.00 allocated · up to €500.00 · due 2027-03"))

        tap("goal_3_edit")
        type("goal_editor_target", "800")
        tap("goal_editor_save", inList = false)
        compose.waitForNode(inCard(3, "€800.00"))

        tap("goal_3_rename")
        type("goal_rename_field", "Road Bike")
        tap("goal_rename_confirm", inList = false)
        compose.waitForNode(inCard(3, "Road Bike"))

        tap("goal_3_delete")
        compose.waitForNoTag("goal_card_3")
        compose.waitForText("Removed savings goal")
    }

    // J18: pool basis, sort order, even split, a dismissed suggestion, archive and restore.
    @Test
    fun poolSortSplitSuggestionArchiveAndRestore() {
        openGoals()
        val savingsPool = unallocated()
        tap("goals_pool_basis_CASH_ABOVE_BUFFER")
        compose.onNodeWithTag("goals_pool_basis_CASH_ABOVE_BUFFER").assertIsSelected()
        compose.waitUntil(10_000) { unallocated() != savingsPool }
        tap("goals_pool_basis_SAVINGS_POOL")
        compose.waitUntil(10_000) { unallocated() == savingsPool }

        tap("goals_sort_TITLE")
        compose.waitUntil(10_000) { top("goal_card_1") < top("goal_card_2") }
        tap("goals_sort_PROGRESS")
        compose.waitUntil(10_000) { top("goal_card_2") < top("goal_card_1") }

        // Amalfi is the only goal short of its target, so it takes the whole split.
        tap("goals_even_split")
        compose.waitForText("Distributed remaining pool across 1 goal(s)")
        compose.waitForNode(inCard(1, "€2,400.00 allocated · up to €2,400.00 · due 2027-06"))

        tap("goal_suggestion_2_dismiss")
        compose.waitForNoTag("goal_suggestion_2")
        compose.showInList(hasTestTag("goal_suggestion_1"))
        tap("goal_suggestion_1_dismiss")
        compose.waitForNoTag("goal_suggestion_1")

        tap("goal_1_archive")
        compose.waitForNoTag("goal_card_1")
        tap("goals_closed_toggle")
        compose.waitForNode(hasAnyAncestor(hasTestTag("goal_closed_1")) and hasText("Archived"))
        tap("goal_1_restore")
        compose.showInList(hasTestTag("goal_card_1"))
        compose.waitForNoTag("goal_closed_1")
    }

    // J19: a goal completed without a ledger row, then one completed with it; the confetti shows
    // once for the second and is then consumed.
    @Test
    fun completesGoalsWithAndWithoutALedgerRowAndCelebratesOnce() {
        openGoals()
        tap("goal_1_spend")
        tap("goal_spend_log_ledger", inList = false)
        tap("goal_spend_confirm", inList = false)
        compose.waitForNoTag("goal_card_1")
        compose.waitForNoTag("goal_confetti_overlay")

        tap("goal_suggestion_2_spend")
        compose.waitForTag("goal_spend_confirm")
        // The defaults: the whole 850, logged on the goal's linked account.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("goal_spend_confirm").performClick()
        val confetti = hasTestTag("goal_confetti_overlay")
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(confetti).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasAnyAncestor(confetti) and hasText("Goal reached!")).assertExists()
        compose.onNode(hasAnyAncestor(confetti) and hasText("Home Espresso Upgrade")).assertExists()
        compose.mainClock.advanceTimeBy(2_700)
        compose.mainClock.autoAdvance = true
        compose.waitForNoTag("goal_confetti_overlay")
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNode(confetti).assertDoesNotExist()

        compose.waitForNoTag("goal_card_2")
        tap("goals_closed_toggle")
        compose.waitForNode(hasAnyAncestor(hasTestTag("goal_closed_1")) and hasText("Spent €1,400.00"))
        compose.waitForNode(hasAnyAncestor(hasTestTag("goal_closed_2")) and hasText("Spent €850.00"))

        // Only the logged spend is in the ledger, newest first among the recent transactions.
        compose.onNodeWithTag("nav_dashboard").performClick()
        compose.showInList(hasText("Goal Completed: Home Espresso Upgrade"))
        compose.onNode(hasText("Goal Completed: Amalfi Coast Escape")).assertDoesNotExist()
    }
}
