/*
 * Per-account figures for a period; latestMismatchDelta stays null unless a value is given.
 */
package com.example.domain

data class AccountBalanceSummary(
    val account: BankAccountSpec,
    val latestBalance: Double,
    val periodCredits: Double,
    val periodDebits: Double,
    val transactionCount: Int,
    val mismatchCount: Int,
    val latestMismatchDelta: Double? = null
)
