package com.example.ui

import com.example.domain.BudgetTarget
import com.example.domain.ForesightPlannedExpense
import com.example.domain.LedgerTransaction

private fun combineCoreData(
    t: List<LedgerTransaction>,
    b: List<BudgetTarget>,
    r: Map<String, String>,
    f: List<ForesightPlannedExpense>,
    d: Set<String>,
    ): SpendlesViewModel.CoreDataBundle {
    // Values pass through by position, so the parameter order must match the CoreDataBundle
    // constructor.
    return SpendlesViewModel.CoreDataBundle(t, b, r, f, d)
}
