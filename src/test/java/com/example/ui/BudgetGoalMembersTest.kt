package com.example.ui

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.data.SpendlesDatabase
import com.example.data.dataStore
import com.example.domain.EvaluatedSavingsGoal
import com.example.domain.GoalRealismAssessment
import com.example.domain.GoalRealismTier
import com.example.domain.GoalSortOrder
import com.example.domain.SavingsGoal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules of the budget and goal members the Budgets and Goals screens added. */
@RunWith(RobolectricTestRunner::class)
class BudgetGoalMembersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() = runBlocking {
        SpendlesDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("spendles_ledger.db")
        app.dataStore.edit { it.clear() }
        Unit
    }

    @After
    fun tearDown() = scope.cancel()

    // Room answers on its own threads and resumes on the main looper, so the looper is idled
    // until the state shows the change.
    private fun until(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("state never matched")
    }

    @Test
    fun moveRenameAndRemoveKeepLimitsWholeAndRolloverWithTheBudget() {
        val vm = SpendlesViewModel(app)
        // uiState is shared only while collected, as the screen does.
        scope.launch { vm.uiState.collect {} }
        val state = { vm.uiState.value }
        fun out(name: String) = state().allBudgets.firstOrNull { it.className == name }?.budgetOut
        until { out("Groceries") == 650.0 }

        vm.toggleBudgetRollover("Groceries")
        until { "Groceries" in state().preferences.budgetRolloverClasses }
        // More than the source holds moves only what it holds.
        vm.moveBudgetAmount("Groceries", "Restaurant", 5000.0)
        until { out("Restaurant") == 750.0 }
        assertEquals(0.0, out("Groceries"))

        // A name already budgeted (any case) is refused, and nothing changes.
        vm.renameBudgetCategory("Groceries", "restaurant")
        until { state().snackbarMessage == "Enter a class name that has no budget yet" }
        vm.renameBudgetCategory("Groceries", " Food Shop ")
        until { out("Food Shop") == 0.0 && out("Groceries") == null }
        until { state().preferences.budgetRolloverClasses == setOf("Food Shop") }

        vm.removeBudgetCategory("Food Shop")
        until { out("Food Shop") == null && state().preferences.budgetRolloverClasses.isEmpty() }
    }

    @Test
    fun dueDateOrderPutsUndatedGoalsLast() {
        val realism = GoalRealismAssessment(50, GoalRealismTier.STRETCH, "", null, "", true)
        fun goal(title: String, due: String) = EvaluatedSavingsGoal(SavingsGoal(title = title, targetAmountEur = 1.0, targetDateYm = due), 0.0, null, realism)
        val sorted = GoalSortOrder.TARGET_DATE.sort(listOf(goal("none", ""), goal("late", "2027-05"), goal("soon", "2026-12")))
        assertEquals(listOf("soon", "late", "none"), sorted.map { it.goal.title })
    }
}
