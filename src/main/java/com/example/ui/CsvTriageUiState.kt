/*
 * Immutable state for triaging one CSV statement: file name, optional verification result, triage
 * items, target classifier and a committing flag.
 */
package com.example.ui

import com.example.domain.CsvStatementVerification
import com.example.domain.CsvTriageItem

data class CsvTriageUiState(
    val targetBankClassifier: String = "2 A&S",
    val sourceFileName: String = "",
    val verification: CsvStatementVerification? = null,
    val items: List<CsvTriageItem> = emptyList(),
    val isCommitting: Boolean = false
)
