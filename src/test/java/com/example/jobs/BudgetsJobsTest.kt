/*
 * Drives the Budgets tab end to end on a fresh app. One test takes a budget class through adding,
 * editing its limit, moving part of it to another class, rollover, renaming and removal. The other
 * sets a class forecast for next month and confirms it does not leak into this month. Both must
 * open the dashboard first and wait for it before switching tabs. Every step waits for the
 * resulting row text, because the screen updates after the edit.
 */
package com.example.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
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
    /**
     * The app and compose rules are joined into the one JUnit rule below.
     */
    private val compose = freshCompose()

    @get:Rule
    val chain = app.around(compose)

    /**
     * Matches the row tagged for this class only when it also shows every given text.
     */
    private fun row(name: String, vararg texts: String): SemanticsMatcher =
        texts.fold(hasTestTag("budget_row_$name")) { m, t -> m and hasText(t) }

    /**
     * Waits for the dashboard's "Household balance", then switches tabs and scrolls Groceries into
     * view, so later taps find a laid-out list.
     */
    private fun openBudgets() {
        compose.waitForText("Household balance")
        compose.onNodeWithTag("nav_budgets").performClick()
        compose.showInList("budget_row_Groceries")
    }

    // J15 (targets): add a budget, set its limit, move part of it, roll it over, rename, remove.
    @Test
    fun editsABudgetFromAddingToRemoving() {
        openBudgets()
        compose.typeInList("budget_add_class", "Pets")
        compose.typeInList("budget_add_out", "40")
        compose.tapInList("budget_add_button")
        compose.showInList("budget_row_Pets")
        // The new row shows the Out limit entered as 40.
        compose.waitForNode(row("Pets", "Out €40.00"))

        compose.tapInList("budget_row_Pets")
        compose.typeInList("budget_edit_out", "60")
        compose.tapInList("budget_edit_save")
        compose.waitForNode(row("Pets", "Out €60.00"))

        // The target is typed in lower case and still reaches the Groceries row.
        compose.typeInList("budget_move_to", "groceries")
        compose.typeInList("budget_move_amount", "10")
        compose.tapInList("budget_move_button")
        // Moving 10 takes the Pets limit from 60 to 50.
        compose.waitForNode(row("Pets", "Out €50.00"))
        compose.showInList("budget_row_Groceries")
        // The same move raises Groceries by 10, to 660.
        compose.waitForNode(row("Groceries", "Out €660.00"))

        compose.tapInList("budget_edit_rollover")
        compose.showInList("budget_row_Pets")
        compose.waitForNode(row("Pets", "Unspent budget rolls over"))

        compose.typeInList("budget_edit_rename", "Pet Care")
        compose.tapInList("budget_edit_rename_button")
        compose.showInList("budget_row_Pet Care")
        // The rename keeps the 50 limit and the rollover flag. Only the row tag changes.
        compose.waitForNode(row("Pet Care", "Out €50.00", "Unspent budget rolls over"))
        compose.onNodeWithTag("budget_row_Pets").assertDoesNotExist()

        compose.tapInList("budget_row_Pet Care")
        // Snackbars left by the earlier edits are cleared before the remove tap.
        compose.dismissSnackbars()
        compose.tapInList("budget_edit_remove")
        compose.waitForNoTag("budget_row_Pet Care")
    }

    // J15 (forecast): a class forecast is saved for the chosen month only, then reset.
    @Test
    fun setsAClassForecastForTheChosenMonth() {
        // The first two selectable months are this month and the next.
        val (thisMonth, nextMonth) = BudgetForecastEngine.generateSelectableFutureMonths().take(2)
        openBudgets()
        compose.tapInList("forecast_month_$nextMonth")
        compose.onNodeWithTag("forecast_month_$nextMonth").assertIsSelected()
        compose.tapInList("forecast_group_FOOD")
        compose.tapInList("forecast_class_Groceries")
        compose.typeInList("forecast_class_Groceries_amount", "700")
        compose.tapInList("forecast_class_Groceries_save")
        // A saved amount shows as "Manual" with its value.
        compose.waitForNode(hasTestTag("forecast_class_Groceries") and hasText("Manual") and hasText("€700.00"))

        // The month before keeps its average.
        compose.tapInList("forecast_month_$thisMonth")
        compose.showInList("forecast_class_Groceries")
        // This month still shows the default "3-mo avg" label, so the manual forecast was stored
        // for next month only.
        compose.waitForNode(hasTestTag("forecast_class_Groceries") and hasText("3-mo avg"))

        compose.tapInList("forecast_month_$nextMonth")
        compose.showInList("forecast_class_Groceries")
        compose.waitForNode(hasTestTag("forecast_class_Groceries") and hasText("Manual"))
        compose.tapInList("forecast_class_Groceries_reset")
        // Resetting brings next month back to the three-month average.
        compose.waitForNode(hasTestTag("forecast_class_Groceries") and hasText("3-mo avg"))
    }
}
