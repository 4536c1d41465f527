/*
 * Commits the spend transaction to the sheet, then marks the goal completed with the parsed
 * amount, sets the confetti event to its title and reports success.
 */
package com.example.ui

import com.example.domain.LedgerTransaction
import com.example.domain.SavingsGoal

internal suspend fun completeAndSpendGoalWithToken(
    model: SpendlesViewModel,
    tx: LedgerTransaction,
    goal: SavingsGoal,
    parsedSpend: Double,
    token: String,
) {
    val sheetResult = model.repository.commitTriagedTransactions(listOf(tx), token)
    sheetResult.onFailure { e ->
        model.showMessage(e.message ?: "Could not sync expense to sheet")
        // onFailure is inline, so this returns from the whole function and the goal stays
        // uncompleted.
        return
    }
    model.repository.markSavingsGoalCompleted(goal.id, parsedSpend)
    model._goalConfettiEvent.value = goal.title
    model.showMessage("Goal reached! Logged \"${goal.title}\" as a success")
}
