/*
 * Reclassifies one transaction through the view model's repository, optionally passing a pattern
 * taken from its details, then shows a message naming the new class and account.
 */
package com.example.ui

import com.example.domain.LedgerTaxonomy
import com.example.domain.LedgerTransaction
import kotlinx.coroutines.CoroutineScope

internal class TransactionClassUpdater(
    private val learnRule: Boolean,
    private val tx: LedgerTransaction,
    private val viewModel: SpendlesViewModel,
    private val newClassName: String,
    private val newBankClassifier: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The rule pattern is the first " · "-separated part of the details, cut to 24 characters
        val pattern = if (learnRule) {
            // For details "Coffee Shop · Card" the pattern becomes "Coffee Shop"; when learnRule
            // is false, null is passed instead.
            tx.details.split(" · ").firstOrNull()?.take(24)
        } else null

        viewModel.repository.updateTransactionClassification(
            tx.id,
            newClassName,
            newBankClassifier,
            pattern
        )
        // Runs only after the repository call returns, so a throwing update shows no message.
        viewModel.showMessage(
            "Updated to $newClassName (${LedgerTaxonomy.displayAccountName(newBankClassifier)})"
        )
    }
}
