package com.example.ui

import com.example.domain.CsvParser

/** The most draft rows the manual-add screen holds at once. */
const val MAX_MANUAL_DRAFTS = 20

/** Editable text fields of a manually entered transaction. */
data class ManualTransactionDraft(
    val localId: String,
    val dateIso: String,
    val bankClassifier: String = "2 A&S",
    val className: String = "Groceries",
    val details: String = "",
    val creditText: String = "",
    val debitText: String = "",
    val balanceText: String = ""
) {
    /**
     * Blank or unparseable amount text counts as 0.0, which isValid then rejects.
     */
    fun parsedCredit(): Double = CsvParser.parseAmount(creditText) ?: 0.0
    fun parsedDebit(): Double = CsvParser.parseAmount(debitText) ?: 0.0
    /**
     * Blank balance gives null rather than 0.0, keeping an omitted balance apart from a zero one.
     */
    fun parsedBalance(): Double? = balanceText.trim().takeIf { it.isNotEmpty() }?.let { CsvParser.parseAmount(it) }
    /**
     * At least one amount must be strictly positive.
     */
    val isValid: Boolean
        get() = details.trim().isNotEmpty() &&
            bankClassifier.isNotBlank() &&
            className.isNotBlank() &&
            (parsedCredit() > 0.0 || parsedDebit() > 0.0)
}
