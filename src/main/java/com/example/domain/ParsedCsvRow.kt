/*
 * Holds one parsed CSV transaction row, with an optional balance and optional suggested
 * classifications.
 */
package com.example.domain

data class ParsedCsvRow(
    val dateIso: String,
    val details: String,
    val credit: Double,
    val debit: Double,
    val balance: Double?,
    val suggestedBankClassifier: String? = null,
    val suggestedClass: String? = null
)
