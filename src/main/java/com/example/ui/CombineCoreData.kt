/*
 * Packs the ledger transactions, budget targets, rules map, planned expenses and dismissed
 * duplicate keys, unchanged, into one SpendlesViewModel.CoreDataBundle.
 */
package com.example.ui

import com.example.domain.BudgetTarget
import com.example.domain.ForesightPlannedExpense
import com.example.domain.LedgerTransaction

private fun combineCoreData(
    transactions: List<LedgerTransaction>,
    budgets: List<BudgetTarget>,
    rules: Map<String, String>,
    foresight: List<ForesightPlannedExpense>,
    dismissedDuplicates: Set<String>,
    ): SpendlesViewModel.CoreDataBundle {
    return SpendlesViewModel.CoreDataBundle(transactions, budgets, rules, foresight, dismissedDuplicates)
}
