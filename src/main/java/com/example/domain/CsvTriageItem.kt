/*
 * Immutable CSV row under review, with its assigned class and confidence; by default it has no
 * duplicate match and is included in the commit.
 */
package com.example.domain

data class CsvTriageItem(
    val localId: String,
    val dateIso: String,
    val bankClassifier: String,
    val details: String,
    val credit: Double,
    val debit: Double,
    val balance: Double?,
    val assignedClass: String,
    val confidence: ConfidenceLevel,
    val matchReason: String,
    val duplicateOf: LedgerTransaction? = null,
    val includeInCommit: Boolean = true
)
