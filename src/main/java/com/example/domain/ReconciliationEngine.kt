/*
 * Checks running balances against the credits and debits that should produce them.
 * findBalanceMismatches groups rows by resolved account, orders each group, and flags consecutive
 * pairs whose balance step strays from credit minus debit beyond the tolerance. verifyCsvStatement
 * applies that step rule within a statement and compares its implied opening balance with the
 * target account's latest ledger balance.
 */
package com.example.domain

import kotlin.math.abs

object ReconciliationEngine {

    /**
     * Comparisons use strictly greater, so a difference of exactly 0.02 is accepted.
     */
    private const val TOLERANCE = 0.02

    fun findBalanceMismatches(transactions: List<LedgerTransaction>): List<BalanceMismatch> {
        val mismatches = mutableListOf<BalanceMismatch>()
        val withBalance = transactions.filter { it.balance != null }

        // Classifiers that resolve to an account are keyed by that account's classifier, so
        // aliases share one running balance; unresolved ones are keyed as they stand.
        val byAccount = withBalance.groupBy { tx ->
            LedgerTaxonomy.resolveAccount(tx.bankClassifier)?.bankClassifier ?: tx.bankClassifier
        }

        for ((_, accountTxs) in byAccount) {
            // Rows without a sheet index sort after indexed rows on the same date
            val ordered = accountTxs.sortedWith(
                compareBy<LedgerTransaction> { it.dateIso }
                    .thenBy { it.sheetRowIndex ?: Int.MAX_VALUE }
                    .thenBy { it.id }
            )

            for (i in 1 until ordered.size) {
                val prev = ordered[i - 1]
                val curr = ordered[i]
                val prevBal = prev.balance ?: continue
                val currBal = curr.balance ?: continue

                // Example: previous 100.00, credit 50.00, debit 20.00 gives expected 130.00;
                // actual 130.05 is reported with delta 0.05, while 130.01 is not.
                val expected = prevBal + curr.credit - curr.debit
                val delta = currBal - expected

                if (abs(delta) > TOLERANCE) {
                    // A placeholder spec built from the classifier is used when the row has none,
                    // so every mismatch carries an account.
                    val spec = curr.accountSpec ?: BankAccountSpec(
                        curr.bankClassifier,
                        LedgerTaxonomy.displayAccountName(curr.bankClassifier),
                        Institution.ING,
                        AccountKind.CURRENT,
                        "Shared"
                    )
                    mismatches.add(
                        BalanceMismatch(
                            account = spec,
                            previousTx = prev,
                            currentTx = curr,
                            expectedBalance = expected,
                            actualBalance = currBal,
                            delta = delta
                        )
                    )
                }
            }
        }
        // Newest first, comparing dateIso strings.
        return mismatches.sortedByDescending { it.currentTx.dateIso }
    }

    fun verifyCsvStatement(
        dialect: String,
        rows: List<ParsedCsvRow>,
        targetBankClassifier: String,
        existingLedger: List<LedgerTransaction>
    ): CsvStatementVerification {
        // sortedBy is stable, so same-date rows keep their input order.
        val orderedCsv = rows.sortedBy { it.dateIso }
        val openingRow = orderedCsv.firstOrNull()
        val closingRow = orderedCsv.lastOrNull()
        // Balance before the first row is applied
        val openingBeforeFirst = openingRow?.let { first ->
            val b = first.balance
            // Undoes the first row's own movement: balance 500, credit 100, debit 0 gives 400.
            if (b != null) b - first.credit + first.debit else null
        }

        var internalGaps = 0
        for (i in 1 until orderedCsv.size) {
            val p = orderedCsv[i - 1].balance ?: continue
            val c = orderedCsv[i].balance ?: continue
            val expected = p + orderedCsv[i].credit - orderedCsv[i].debit
            if (abs(c - expected) > TOLERANCE) internalGaps++
        }

        val accountLedger = existingLedger.filter {
            (LedgerTaxonomy.resolveAccount(it.bankClassifier)?.bankClassifier ?: it.bankClassifier) == targetBankClassifier
        }
        // Uses the same ordering as findBalanceMismatches, so the last-ordered row with a balance
        // supplies the current balance.
        val latestLedgerBalance = accountLedger
            .filter { it.balance != null }
            .maxWithOrNull(
                compareBy<LedgerTransaction> { it.dateIso }
                    .thenBy { it.sheetRowIndex ?: Int.MAX_VALUE }
                    .thenBy { it.id }
            )
            ?.balance

        // Null when either balance is missing; within tolerance reports 0.0, otherwise the signed
        // gap, positive when the statement opens above the ledger.
        val continuityDelta = if (openingBeforeFirst != null && latestLedgerBalance != null) {
            val d = openingBeforeFirst - latestLedgerBalance
            if (abs(d) > TOLERANCE) d else 0.0
        } else {
            null
        }

        return CsvStatementVerification(
            detectedDialect = dialect,
            rowCount = rows.size,
            csvOpeningBalance = openingBeforeFirst,
            csvClosingBalance = closingRow?.balance,
            existingLedgerBalance = latestLedgerBalance,
            continuityDelta = continuityDelta,
            internalGapCount = internalGaps
        )
    }
}
