/*
 * Pairs one class name and ledger category with inflow and outflow budget amounts and a flag for
 * whether it is watched.
 */
package com.example.domain

data class BudgetTarget(
    val className: String,
    val category: LedgerCategory,
    val budgetIn: Double,
    val budgetOut: Double,
    val isWatched: Boolean,
)
