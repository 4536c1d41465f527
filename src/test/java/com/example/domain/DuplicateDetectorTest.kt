/*
 * Checks DuplicateDetector on a ledger where exactly one pair should match: the same account even
 * under another label, the same amount, dates at most a day apart and similar text. Each near miss
 * changes one of those at a time. A dismissed pair key hides its match, and an incoming CSV row is
 * matched against existing rows.
 */
package com.example.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DuplicateDetectorTest {

    private val ledger = listOf(
        tx(7, "2026-11-03", "2 A&S", "Groceries", "ALBERT HEIJN 1422 AMSTERDAM", debit = 12.5),
        // Same account under its display name, a day later, shorter text: a likely duplicate.
        tx(3, "2026-11-04", "ING Shared", "Groceries", "Albert Heijn 1422", debit = 12.5),
        // Same text and amount on another account, and another amount on the same account.
        tx(5, "2026-11-03", "4 BOI", "Groceries", "ALBERT HEIJN 1422 AMSTERDAM", debit = 12.5),
        tx(8, "2026-11-03", "2 A&S", "Groceries", "ALBERT HEIJN 1422 AMSTERDAM", debit = 12.6),
        // Same account and amount, but three days on.
        tx(9, "2026-11-07", "2 A&S", "Groceries", "ALBERT HEIJN 1422 AMSTERDAM", debit = 12.5)
    )

    @Test
    fun findsThePairAndDismissingItsKeyHidesIt() {
        val found = DuplicateDetector.findDuplicates(ledger)
        assertEquals(1, found.size)
        val s = found.single()
        // The key puts the smaller id first, whichever row is the primary.
        assertEquals("3:7", s.groupId)
        assertEquals(7L, s.primaryTx.id)
        assertEquals(3L, s.duplicateTx.id)
        // The score 0.75 is the 75% quoted in the reason text.
        assertEquals(0.75f, s.similarityScore, 0.001f)
        assertEquals("Within 1d with matching amount & 75% description similarity", s.reason)

        // The dashboard stores groupId when the user keeps both rows.
        assertEquals(s.groupId, DuplicateDetector.pairKey(3, 7))
        assertTrue(DuplicateDetector.findDuplicates(ledger, setOf(s.groupId)).isEmpty())
    }

    @Test
    fun incomingCsvRowMatchesAnExistingRow() {
        // Two days after row 7 still matches here; the same row on another account gives null.
        val match = DuplicateDetector.matchIncomingRow("2026-11-05", "2 A&S", "Albert Heijn 1422 Amsterdam", 0.0, 12.5, ledger)
        assertEquals(7L, match?.id)
        assertNull(DuplicateDetector.matchIncomingRow("2026-11-05", "3 Sam", "Albert Heijn 1422 Amsterdam", 0.0, 12.5, ledger))
    }

    @Test
    fun oneDayApartAcrossMonthAndYearEndsIsStillADuplicate() {
        // Days are compared as calendar dates, so month and year boundaries still count as one day
        // apart.
        val found = DuplicateDetector.findDuplicates(
            listOf(
                tx(1, "2026-02-28", "4 BOI", "Media", "Netflix", debit = 15.99),
                tx(2, "2026-03-01", "4 BOI", "Media", "NETFLIX", debit = 15.99),
                tx(3, "2026-12-31", "4 BOI", "Media", "Spotify", debit = 10.99),
                tx(4, "2027-01-01", "4 BOI", "Media", "Spotify", debit = 10.99)
            )
        )
        assertEquals(listOf("1:2", "3:4"), found.map { it.groupId }.sorted())
    }
}
