/*
 * Completes a savings goal, optionally first logging its final spend as a debit on the named
 * account, then marks the goal completed, fires the confetti event and shows a success message. In
 * live mode, the ledger write and the completion go through completeAndSpendGoalWithToken once
 * withValidToken supplies a token.
 */
package com.example.ui

import android.app.Activity
import com.example.domain.LedgerTransaction
import com.example.domain.SavingsGoal

internal suspend fun completeAndSpendGoal(
    recordLedgerTransaction: Boolean, finalSpent: Double, model: SpendlesViewModel, 
    accountClassifier: String, className: String, goal: SavingsGoal, activity: Activity?
) {
    // When no recording is wanted, or the spend is zero or negative, the ledger is skipped and the
    // goal completes at once.
    if (recordLedgerTransaction && finalSpent > 0.0) {
        val summary = model.uiState.value.accountSummaries.find { it.account.bankClassifier.equals(accountClassifier, ignoreCase = true) }
        val currentBal = summary?.latestBalance
        // The new balance is the account's latest balance less the spend, e.g. 500.0 - 120.0 =
        // 380.0. It stays null if no summary matches the classifier, ignoring case, or if that
        // summary has no balance.
        val nextBal = currentBal?.minus(finalSpent)
        
        val tx = LedgerTransaction(
            dateIso = model.todayIso(),
            bankClassifier = accountClassifier,
            className = className,
            details = "Goal Completed: ${goal.title}",
            credit = 0.0,
            debit = finalSpent,
            balance = nextBal,
            isLiveSheetRow = model.uiState.value.preferences.isLiveMode
        )
        if (model.uiState.value.preferences.isLiveMode) {
            model.withValidToken(activity) { token ->
                completeAndSpendGoalWithToken(model, tx, goal, finalSpent, token)
            }
        } else {
            // As in live mode, a failed write leaves the goal incomplete.
            model.repository.commitTriagedTransactions(listOf(tx), null).onFailure { e ->
                model.showMessage(e.message ?: "Could not log the expense")
                return
            }
            model.repository.markSavingsGoalCompleted(goal.id, finalSpent)
            model._goalConfettiEvent.value = goal.title
            model.showMessage("Goal reached! Logged \"${goal.title}\" as a success")
        }
    } else {
        model.repository.markSavingsGoalCompleted(goal.id, finalSpent)
        model._goalConfettiEvent.value = goal.title
        model.showMessage("Goal reached! Logged \"${goal.title}\" as a success")
    }
}
