/*
 * Drives SpendlesViewModel directly over wiped app data and checks its budget and goal rules
 * through uiState alone. A Main-dispatcher scope keeps uiState collected, and each action is
 * followed by idleMainLooperUntil until the state shows its effect, so the steps run in the order
 * written. The second test needs no view model: it sorts hand-built EvaluatedSavingsGoal values
 * with GoalSortOrder.TARGET_DATE.
 */
package com.example.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.domain.EvaluatedSavingsGoal
import com.example.domain.GoalRealismAssessment
import com.example.domain.GoalRealismTier
import com.example.domain.GoalSortOrder
import com.example.domain.SavingsGoal
import com.example.idleMainLooperUntil
import com.example.wipeAppData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the budget and goal members the Budgets and Goals screens added. */
@RunWith(RobolectricTestRunner::class)
class BudgetGoalMembersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Collection runs on the main looper that idleMainLooperUntil advances; tearDown cancels the
     * scope so the collector does not outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Each test starts from the same data rather than what an earlier test wrote.
     */
    @Before
    fun setUp() = wipeAppData(app)

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun moveRenameAndRemoveKeepLimitsWholeAndRolloverWithTheBudget() {
        val vm = SpendlesViewModel(app)
        // uiState is shared only while collected, as the screen does.
        scope.launch { vm.uiState.collect {} }
        val state = { vm.uiState.value }
        fun out(name: String) = state().allBudgets.firstOrNull { it.className == name }?.budgetOut
        // The view model loads asynchronously, so nothing is acted on until Groceries shows its
        // limit of 650.
        idleMainLooperUntil { out("Groceries") == 650.0 }

        // Rollover is turned on first so the rename below can show it follows the budget to its
        // new name.
        vm.toggleBudgetRollover("Groceries")
        idleMainLooperUntil { "Groceries" in state().preferences.budgetRolloverClasses }
        // More than the source holds moves only what it holds.
        vm.moveBudgetAmount("Groceries", "Restaurant", 5000.0)
        // 5000 is asked for but only Groceries' 650 moves: Restaurant ends at 750 and Groceries at
        // 0.
        idleMainLooperUntil { out("Restaurant") == 750.0 }
        assertEquals(0.0, out("Groceries"))

        // A name already budgeted (any case) is refused, and nothing changes.
        vm.renameBudgetCategory("Groceries", "restaurant")
        idleMainLooperUntil { state().snackbarMessage == "Enter a class name that has no budget yet" }
        // The surrounding spaces are trimmed, and the budget keeps the 0 left by the move.
        vm.renameBudgetCategory("Groceries", " Food Shop ")
        idleMainLooperUntil { out("Food Shop") == 0.0 && out("Groceries") == null }
        idleMainLooperUntil { state().preferences.budgetRolloverClasses == setOf("Food Shop") }

        vm.removeBudgetCategory("Food Shop")
        // Removing the budget also drops it from the rollover set.
        idleMainLooperUntil { out("Food Shop") == null && state().preferences.budgetRolloverClasses.isEmpty() }
    }

    @Test
    fun dueDateOrderPutsUndatedGoalsLast() {
        // Every goal shares this assessment, so only targetDateYm can decide the order.
        val realism = GoalRealismAssessment(50, GoalRealismTier.STRETCH, "", null, "", true)
        fun goal(title: String, due: String) = EvaluatedSavingsGoal(SavingsGoal(title = title, targetAmountEur = 1.0, targetDateYm = due), 0.0, null, realism)
        // The input order is reversed on purpose, so an unchanged list would fail; the blank date
        // is the undated goal.
        val sorted = GoalSortOrder.TARGET_DATE.sort(listOf(goal("none", ""), goal("late", "2027-05"), goal("soon", "2026-12")))
        assertEquals(listOf("soon", "late", "none"), sorted.map { it.goal.title })
    }
}
