package com.example.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.domain.BudgetForecastEngine
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J15: the Budgets tab edits the budget targets and the monthly forecast. */
// Tall, so an open editor fits below its row once the list has scrolled to it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class BudgetsJobsTest {
    private val app = FreshApp()
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    // Most rows start below the small window: the list scrolls to one (once Room has delivered
    // it) before it is touched.
    private fun show(tag: String) {
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag)) }.isSuccess
        }
        compose.waitForIdle()
    }

    private fun tap(tag: String) {
        show(tag)
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    private fun type(tag: String, text: String) {
        show(tag)
        compose.onNodeWithTag(tag).performTextReplacement(text)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun row(name: String, vararg texts: String): SemanticsMatcher =
        texts.fold(hasTestTag("budget_row_$name")) { m, t -> m and hasText(t) }

    private fun openBudgets() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("nav_budgets").performClick()
        show("budget_row_Groceries")
    }

    // J15 (targets): add a budget, set its limit, move part of it, roll it over, rename.
    @Test
    fun editsABudgetFromAddingToRenaming() {
        openBudgets()
        type("budget_add_class", "Pets")
        type("budget_add_out", "40")
        tap("budget_add_button")
        show("budget_row_Pets")
        waitFor(row("Pets", "Out €40.00"))

        tap("budget_row_Pets")
        type("budget_edit_out", "60")
        tap("budget_edit_save")
        waitFor(row("Pets", "Out €60.00"))

        type("budget_move_to", "groceries")
        type("budget_move_amount", "10")
        tap("budget_move_button")
        waitFor(row("Pets", "Out €50.00"))
        show("budget_row_Groceries")
        waitFor(row("Groceries", "Out €660.00"))

        tap("budget_edit_rollover")
        show("budget_row_Pets")
        waitFor(row("Pets", "Unspent budget rolls over"))

        type("budget_edit_rename", "Pet Care")
        tap("budget_edit_rename_button")
        show("budget_row_Pet Care")
        waitFor(row("Pet Care", "Out €50.00", "Unspent budget rolls over"))
        compose.onNodeWithTag("budget_row_Pets").assertDoesNotExist()
    }

    // J15 (forecast): a class forecast is saved for the chosen month only, then reset.
    @Test
    fun setsAClassForecastForTheChosenMonth() {
        val (thisMonth, nextMonth) = BudgetForecastEngine.generateSelectableFutureMonths().take(2)
        openBudgets()
        tap("forecast_month_$nextMonth")
        compose.onNodeWithTag("forecast_month_$nextMonth").assertIsSelected()
        tap("forecast_group_FOOD")
        tap("forecast_class_Groceries")
        type("forecast_class_Groceries_amount", "700")
        tap("forecast_class_Groceries_save")
        waitFor(hasTestTag("forecast_class_Groceries") and hasText("Manual") and hasText("€700.00"))

        // The month before keeps its average.
        tap("forecast_month_$thisMonth")
        show("forecast_class_Groceries")
        waitFor(hasTestTag("forecast_class_Groceries") and hasText("3-mo avg"))

        tap("forecast_month_$nextMonth")
        show("forecast_class_Groceries")
        waitFor(hasTestTag("forecast_class_Groceries") and hasText("Manual"))
        tap("forecast_class_Groceries_reset")
        waitFor(hasTestTag("forecast_class_Groceries") and hasText("3-mo avg"))
    }
}
