/*
 * Holds one ledger row with its credit, debit and optional balance. LedgerTaxonomy works out the
 * account and category from the raw strings on each read.
 */
package com.example.domain

data class LedgerTransaction(
    val id: Long = 0L,
    val sheetRowIndex: Int? = null,
    val dateIso: String,
    val bankClassifier: String,
    val className: String,
    val details: String,
    val credit: Double,
    val debit: Double,
    val balance: Double?,
    val isLiveSheetRow: Boolean = false
) {
    val accountSpec: BankAccountSpec?
        get() = LedgerTaxonomy.resolveAccount(bankClassifier)

    val category: LedgerCategory?
        get() = LedgerTaxonomy.categoryForClass(className)

    /**
     * Credit 50.0 with debit 20.0 gives 30.0.
     */
    val netAmount: Double
        get() = credit - debit
}
