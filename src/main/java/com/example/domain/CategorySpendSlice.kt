/*
 * Holds one category's spending in and out, its outflow budget and its percentage share, the share
 * kept as a Float.
 */
package com.example.domain

data class CategorySpendSlice(
    val category: LedgerCategory,
    val spentOut: Double,
    val spentIn: Double,
    val budgetOut: Double,
    val sharePercent: Float,
)
