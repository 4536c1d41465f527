package com.example.ui

import android.app.Activity
import com.example.domain.LedgerTransaction

/**
 * Deletes the row from Google Sheets when it is a live sheet row and live mode is on;
 * otherwise removes the entry from the local ledger.
 */
internal suspend fun removeDuplicateTransaction(
    model: SpendlesViewModel,
    transaction: LedgerTransaction,
    activity: Activity?,
) {
    // Non-sheet rows, or any row while live mode is off, are deleted locally with a null token and
    // need no sign-in.
    if (!transaction.isLiveSheetRow || !model.uiState.value.preferences.isLiveMode) {
        model.repository.deleteTransaction(transaction, null)
        model.showMessage("Removed duplicate entry from ledger")
        return
    }
    model.withValidToken(activity) { token ->
        removeDuplicateTransactionWithToken(model, transaction, token)
    }
}
