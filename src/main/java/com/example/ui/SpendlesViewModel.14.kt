package com.example.ui

import android.app.Activity
import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.SpendlesRepository
import com.example.domain.LedgerTransaction
import com.example.domain.SavingsGoal
import kotlinx.coroutines.launch

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {

    private val orchestrator = SpendlesOrchestrator(application)
    private val repository: SpendlesRepository = orchestrator.repository


    fun deleteSavingsGoal(goalId: Long) {
        viewModelScope.launch {
            repository.deleteSavingsGoal(goalId)
            showMessage("Removed savings goal")
        }
    }

    fun completeAndSpendGoal(
        activity: Activity?,
        goal: SavingsGoal,
        spentAmountEur: Double,
        accountClassifier: String,
        className: String,
        recordLedgerTransaction: Boolean
    ) {
        // A negative amount becomes 0.0, which skips the ledger entry and shows the achievement
        // message instead.
        val finalSpent = spentAmountEur.coerceAtLeast(0.0)
        viewModelScope.launch {
            // An outflow is recorded only when the caller asks for one and the amount is above
            // zero.
            if (recordLedgerTransaction && finalSpent > 0.0) {
                // The amount is stored as negative whole cents, and toLong drops any fraction, so
                // 12.345 € is saved as -1234.
                repository.saveTransaction(
                    amount = -(finalSpent * 100.0).toLong(),
                    accountClassifier = accountClassifier,
                    className = className,
                    description = "Used savings goal: ${goal.title}",
                    source = "MANUAL",
                    googleMessageId = null
                )
                // Data is refreshed only after the transaction is saved and before the goal is
                // deleted.
                refreshData()
            }
            // The goal is removed once it has been completed
            repository.deleteSavingsGoal(goal.id)
            
            if (finalSpent > 0.0) {
                showMessage("Spent €${String.format("%.2f", finalSpent)} on ${goal.title}!")
                // When activity is null, no toast or celebration is shown and only the message
                // appears.
                activity?.runOnUiThread {
                    Toast.makeText(activity, "Congrats! On to the next one.", Toast.LENGTH_LONG).show()
                    com.example.thenextone.CelebrateManager.showCelebration(activity)
                }
            } else {
                showMessage("Recorded achievement for ${goal.title}!")
                activity?.runOnUiThread {
                    Toast.makeText(activity, "Congrats! On to the next one.", Toast.LENGTH_LONG).show()
                    com.example.thenextone.CelebrateManager.showCelebration(activity)
                }
            }
        }
    }

    private data class CoreDataBundle(
        val transactions: List<LedgerTransaction>,
        val budgets: List<com.example.domain.BudgetTarget>,
        val rules: Map<String, String>,
        val foresight: List<com.example.domain.ForesightPlannedExpense>,
        val dismissedDuplicates: Set<String>
    )

    private data class PlanningDataBundle(
        val monthlyBudgets: List<com.example.domain.MonthlyBudgetRecord>,
        val monthlyBudgetItems: List<com.example.domain.MonthlyBudgetSubItem>,
        val savingsGoals: List<com.example.domain.SavingsGoal>
    )
}
