/*
 * Deletes the transaction through the repository with the token. It shows the user a success
 * message, or the failure's message with a fallback text.
 */
package com.example.ui

import com.example.domain.LedgerTransaction

internal suspend fun removeDuplicateTransactionWithToken(
    model: SpendlesViewModel,
    transaction: LedgerTransaction,
    token: String,
) {
    val del = model.repository.deleteTransaction(transaction, token)
    if (del.isSuccess) {
        model.showMessage("Removed duplicate row from Transactions sheet")
    } else {
        model.showMessage(del.exceptionOrNull()?.message ?: "Failed to remove row")
    }
}
