/*
 * Immutable results of checking a CSV statement; balances and the continuity delta are nullable
 * and may be absent.
 */
package com.example.domain

data class CsvStatementVerification(
    val detectedDialect: String,
    val rowCount: Int,
    val csvOpeningBalance: Double?,
    val csvClosingBalance: Double?,
    val existingLedgerBalance: Double?,
    val continuityDelta: Double?,
    val internalGapCount: Int,
)
