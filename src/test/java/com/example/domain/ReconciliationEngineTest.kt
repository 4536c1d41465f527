/*
 * Checks the two balance audits. The first chains each account's rows with balances and reports
 * where a balance breaks. The second parses a statement, matches its opening balance against the
 * account's latest ledger balance and counts gaps between its own rows.
 */
package com.example.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReconciliationEngineTest {

    @Test
    fun balanceBreakIsReportedPerAccount() {
        val ledger = listOf(
            tx(1, "2026-11-01", "2 A&S", "Salary", "Pay", credit = 100.0, balance = 100.0),
            tx(2, "2026-11-02", "ING Shared", "Groceries", "Jumbo", debit = 20.0, balance = 80.0),
            // 80 - 10 should leave 70.
            tx(3, "2026-11-03", "2 A&S", "Groceries", "Lidl", debit = 10.0, balance = 75.0),
            tx(4, "2026-11-04", "2 A&S", "Groceries", "Lidl", debit = 5.0),
            // Another account is never chained onto this one.
            tx(5, "2026-11-02", "4 BOI", "Snacks", "Kiosk", debit = 5.0, balance = 500.0)
        )
        // Rows 1–3 chain as one account even though row 2 is labelled "ING Shared". Row 4 has no
        // balance and is not checked. Row 5 is on another account.
        val m = ReconciliationEngine.findBalanceMismatches(ledger).single()
        assertEquals("2 A&S", m.account.bankClassifier)
        assertEquals(listOf(2L, 3L), listOf(m.previousTx.id, m.currentTx.id))
        assertEquals(70.0, m.expectedBalance, 1e-9)
        assertEquals(75.0, m.actualBalance, 1e-9)
        // The delta is actual minus expected: 75 − 70 = 5.
        assertEquals(5.0, m.delta, 1e-9)
    }

    @Test
    fun csvStatementIsCheckedAgainstTheLedgerAndItself() {
        val csv = "Date,Details,Money Out,Money In,Balance\n" +
            "28/11/2026,TESCO,23.40,,1500.00\n" +
            "29/11/2026,SALARY ACME,,2000.00,3500.00\n" +
            "30/11/2026,CIRCLE K,100.00,,3390.00\n"
        val parsed = CsvParser.parse(csv, "4 BOI")
        val ledger = listOf(
            tx(1, "2026-11-20", "4 BOI", "Rent", "Rent", debit = 100.0, balance = 1600.0),
            tx(2, "2026-11-27", "BOI", "Snacks", "Kiosk", debit = 76.6, balance = 1523.4),
            tx(3, "2026-11-29", "2 A&S", "Snacks", "Kiosk", debit = 1.0, balance = 50.0)
        )
        val v = ReconciliationEngine.verifyCsvStatement(parsed.dialectLabel, parsed.rows, "4 BOI", ledger)
        assertEquals("Bank of Ireland / Card CSV", v.detectedDialect)
        assertEquals(3, v.rowCount)
        // The opening balance is the first row's balance before that row: 1500 + 23.40 = 1523.40.
        assertEquals(1523.4, v.csvOpeningBalance!!, 1e-9)
        assertEquals(3390.0, v.csvClosingBalance!!, 1e-9)
        // Row 2, labelled "BOI", counts as this account and is its latest ledger row. Row 3
        // belongs to another account.
        assertEquals(1523.4, v.existingLedgerBalance!!, 1e-9)
        assertEquals(0.0, v.continuityDelta!!, 0.0)
        // 3500 - 100 should leave 3400.
        assertEquals(1, v.internalGapCount)

        val gap = ReconciliationEngine.verifyCsvStatement(parsed.dialectLabel, parsed.rows, "4 BOI", ledger.take(1))
        // With only row 1 the ledger stands at 1600, so the delta is 1523.4 − 1600 = −76.6,
        // opening minus ledger.
        assertEquals(-76.6, gap.continuityDelta!!, 1e-9)
        // No ledger row on "3 Sam", so there is nothing to compare.
        assertNull(ReconciliationEngine.verifyCsvStatement(parsed.dialectLabel, parsed.rows, "3 Sam", ledger).continuityDelta)
    }
}
