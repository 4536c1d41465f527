package com.example.domain

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Heuristics for finding likely duplicate ledger rows (e.g. the same
 * transaction appearing twice under a slightly different description).
 *
 * A pair is only suggested when the amounts match within a cent and the two
 * dates are within a small window, so unrelated transactions that merely
 * share a round amount aren't flagged.
 */
object DuplicateDetector {

    /**
     * Finds pairs of transactions sharing the same account (bank classifier),
     * a matching credit and debit value, a date within 2 days of each other,
     * and a description similarity of at least 0.65.
     * Pairs listed in [dismissedPairs] are excluded.
     */
    fun findDuplicates(
        transactions: List<LedgerTransaction>,
        dismissedPairs: Set<String> = emptySet(),
    ): List<DuplicateSuggestion> {
        val results = mutableListOf<DuplicateSuggestion>()
        val seenKeys = mutableSetOf<String>()

        // Group by account first so we never compare transactions across
        // different accounts.
        val byAccount = transactions.groupBy { tx ->
            LedgerTaxonomy.resolveAccount(tx.bankClassifier)?.bankClassifier ?: tx.bankClassifier
        }

        for ((_, accountTxs) in byAccount) {
            // Zero-padded yyyy-MM-dd strings sort chronologically, which the break on a wide day
            // gap relies on.
            val sorted = accountTxs.sortedBy { it.dateIso }
            for (i in sorted.indices) {
                for (j in i + 1 until sorted.size) {
                    val a = sorted[i]
                    val b = sorted[j]

                    // Date proximity check
                    val dayGap = abs(dayNumber(a.dateIso) - dayNumber(b.dateIso))
                    // With a on 2026-03-05, b on 03-07 gives gap 2 and is still compared; 03-08
                    // gives 3 and ends the inner loop.
                    if (dayGap > 2) {
                        // Since sorted, further j's will widen the gap
                        break
                    }

                    // Amounts must match within a cent
                    val exactCredit = abs(a.credit - b.credit) <= 0.01
                    // Both sides must agree, so a pair whose credits match but debits differ is
                    // never suggested.
                    val exactDebit = abs(a.debit - b.debit) <= 0.01
                    if (!exactCredit || !exactDebit) continue

                    // Description similarity
                    val similarity = tokenSimilarity(a.details, b.details)
                    if (similarity < 0.65f) continue

                    // Because the list is date-sorted, a is never later than b and becomes
                    // primaryTx.
                    val groupId = pairKey(a.id, b.id)
                    if (groupId in dismissedPairs) continue
                    // If the same id pair is reached again, only the first suggestion is kept.
                    if (!seenKeys.add(groupId)) continue

                    // Checked top to bottom: the exact-match wording needs identical date strings
                    // and over 0.95 similarity; other zero-gap pairs get the second text.
                    val reason = when {
                        a.dateIso == b.dateIso && similarity > 0.95f ->
                            "Exact same date, amount, and description"
                        dayGap == 0 ->
                            "Same day & amount with ${(similarity * 100).roundToInt()}% matching text"
                        else ->
                            "Within ${dayGap}d with matching amount & ${(similarity * 100).roundToInt()}% description similarity"
                    }

                    results += DuplicateSuggestion(
                        groupId = groupId,
                        primaryTx = a,
                        duplicateTx = b,
                        similarityScore = similarity,
                        reason = reason,
                    )
                }
            }
        }

        // Stable sort, so pairs with equal scores keep their discovery order.
        return results.sortedByDescending { it.similarityScore }
    }

    /**
     * Check whether an incoming row is likely a duplicate of any existing
     * transaction; returns the first match or null.
     */
    fun matchIncomingRow(
        dateIso: String,
        bankClassifier: String,
        details: String,
        credit: Double,
        debit: Double,
        existing: List<LedgerTransaction>,
    ): LedgerTransaction? {
        val incomingDays = dayNumber(dateIso)
        for (tx in existing) {
            val txAccount = LedgerTaxonomy.resolveAccount(tx.bankClassifier)?.bankClassifier ?: tx.bankClassifier
            if (txAccount != bankClassifier) continue
            if (abs(dayNumber(tx.dateIso) - incomingDays) > 2) continue
            if (abs(tx.credit - credit) > 0.01) continue
            if (abs(tx.debit - debit) > 0.01) continue
            if (tokenSimilarity(tx.details, details) < 0.65f) continue
            // Returns the first match in the order of existing, not the most similar one.
            return tx
        }
        return null
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    // Deterministic pair key (ids sorted so order doesn't matter)
    fun pairKey(idA: Long, idB: Long): String {
        // Ids 7 and 3 give "3:7" either way round.
        val lo = minOf(idA, idB)
        val hi = maxOf(idA, idB)
        return "$lo:$hi"
    }

    /**
     * Jaccard token similarity on normalized word-sets.
     */
    private fun tokenSimilarity(a: String, b: String): Float {
        if (a.equals(b, ignoreCase = true)) return 1f

        val aTokens = CsvParser.normalizeTokens(a)
        val bTokens = CsvParser.normalizeTokens(b)
        // An empty token set on either side scores 0 even when the other side has tokens.
        if (aTokens.isEmpty() || bTokens.isEmpty()) return 0f

        val intersection = aTokens.intersect(bTokens).size.toFloat()
        val union = aTokens.union(bTokens).size.toFloat()
        // Token sets {coffee, shop} and {coffee, shop, berlin} give 2/3 ≈ 0.67, which passes the
        // 0.65 threshold.
        return if (union > 0) intersection / union else 0f
    }

    /**
     * Day count from an ISO "yyyy-MM-dd" string so we can do numeric
     * comparisons. Counted on the calendar, so dates either side of a month
     * or year end stay one day apart; out-of-range months and days roll over,
     * and unparsable parts fall back to 2026, 1 and 1.
     */
    private fun dayNumber(dateIso: String): Int {
        val parts = dateIso.split("-")
        if (parts.size != 3) return 0
        // "2026-02-28" and "2026-03-01" give days one apart.
        val y = parts[0].toIntOrNull() ?: 2026
        val m = parts[1].toIntOrNull() ?: 1
        val d = parts[2].toIntOrNull() ?: 1
        return LocalDate.of(y, 1, 1).plusMonths(m - 1L).plusDays(d - 1L).toEpochDay().toInt()
    }
}
