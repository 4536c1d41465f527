/*
 * Links previous and current transactions with expected and actual balances and their delta.
 */
package com.example.domain

data class BalanceMismatch(
    val account: BankAccountSpec,
    val previousTx: LedgerTransaction,
    val currentTx: LedgerTransaction,
    val expectedBalance: Double,
    val actualBalance: Double,
    val delta: Double
)
