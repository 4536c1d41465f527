/*
 * Holds one spreadsheet fetch result: identifiers, the tab read, its ledger transactions and the
 * access mode.
 */
package com.example.data

import com.example.domain.LedgerTransaction

data class FetchedSheetPayload(
    val spreadsheetId: String,
    val spreadsheetTitle: String,
    val resolvedTabName: String,
    val transactions: List<LedgerTransaction>,
    val isReadOnlyApiKeyMode: Boolean
)
