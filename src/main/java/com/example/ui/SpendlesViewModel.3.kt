package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.domain.CsvParser
import com.example.domain.LedgerTaxonomy
import com.example.domain.LedgerTransaction
import com.example.domain.TimePeriodPreset
import com.example.domain.TransactionPeriodFilterType
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SpendlesViewModel(application: Application) : AndroidViewModel(application) {

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    private val controlsState = MutableStateFlow(LocalControlsState())
    fun selectPeriod(preset: TimePeriodPreset) {
        controlsState.update { it.copy(timePeriodPreset = preset) }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private fun filterByPeriod(
        transactions: List<LedgerTransaction>,
        preset: TimePeriodPreset,
        referenceYm: String,
        customStart: String,
        customEnd: String,
    ): List<LedgerTransaction> {
        return when (preset) {
            TimePeriodPreset.THIS_MONTH -> {
                // Dates are "yyyy-MM-dd", so a prefix match selects a month or a year.
                transactions.filter { tx -> tx.dateIso.startsWith(referenceYm) }
            }

            TimePeriodPreset.LAST_MONTH -> {
                val prevYm = previousMonthYm(referenceYm)
                transactions.filter { tx -> tx.dateIso.startsWith(prevYm) }
            }

            TimePeriodPreset.THIS_YEAR -> {
                val year = referenceYm.take(4)
                transactions.filter { tx -> tx.dateIso.startsWith(year) }
            }

            TimePeriodPreset.ALL_TIME -> {
                transactions
            }

            TimePeriodPreset.CUSTOM -> {
                // Both bounds are inclusive, and a blank bound leaves that side open.
                transactions.filter { tx ->
                    (customStart.isBlank() || tx.dateIso >= customStart) &&
                        (customEnd.isBlank() || tx.dateIso <= customEnd)
                }
            }
        }
    }

    private fun previousMonthYm(ym: String): String {
        val parts = ym.split("-")
        // Input not shaped like "yyyy-MM" is returned unchanged, so LAST_MONTH then matches the
        // same prefix as THIS_MONTH.
        if (parts.size != 2) return ym
        val y = parts[0].toIntOrNull() ?: 2026
        val m = parts[1].toIntOrNull() ?: 11
        // January rolls back to December of the prior year, so "2024-01" gives "2023-12".
        // Unparsable parts fall back to fixed values.
        return if (m <= 1) "%04d-12".format(y - 1) else "%04d-%02d".format(y, m - 1)
    }

    private fun buildTrendPoints(
        transactions: List<LedgerTransaction>,
        preset: TimePeriodPreset,
    ): List<TrendPoint> {
        if (transactions.isEmpty()) return emptyList()

        // Decide bucket key granularity: "YYYY-MM" for longer spans, "MM-DD" for shorter.
        val useMonthlyBuckets = preset == TimePeriodPreset.THIS_YEAR || preset == TimePeriodPreset.ALL_TIME

        val buckets = linkedMapOf<String, MutableList<LedgerTransaction>>()
        for (tx in transactions) {
            val key = if (useMonthlyBuckets) {
                tx.dateIso.take(7)
            } else {
                // day bucket: use last 5 chars "MM-DD"
                tx.dateIso.takeLast(5)
            }
            buckets.getOrPut(key) { mutableListOf() }.add(tx)
        }

        // Buckets keep insertion order, so they are sorted by key before takeLast keeps the latest
        // 12.
        val sorted = buckets.entries.sortedBy { it.key }
        return sorted.map { (label, bucketTx) ->
            var outflow = 0.0
            var inflow = 0.0
            for (tx in bucketTx) {
                // Outflow counts debits only in expense categories, while inflow counts every
                // credit.
                if (tx.category?.isExpenseCategory() == true) outflow += tx.debit
                inflow += tx.credit
            }
            TrendPoint(
                label = label,
                outflow = outflow,
                inflow = inflow,
            )
        }.takeLast(12) // keep at most the last 12 points
    }

    private fun applyLedgerFilter(
        transactions: List<LedgerTransaction>,
        filter: LedgerFilterState,
    ): List<LedgerTransaction> {
        val q = filter.query.trim().lowercase()
        val minAmt = CsvParser.parseAmount(filter.minAmountText)
        val maxAmt = CsvParser.parseAmount(filter.maxAmountText)
        // Resolve period bounds as ISO date strings "yyyy-MM-dd" for comparison.
        val (periodStart, periodEnd) = resolvePeriodBounds(filter, transactions)

        return transactions.filter { transaction ->
            if (!filter.includeDiscontinued) {
                val spec = transaction.accountSpec
                if (spec != null && spec.isDiscontinued) return@filter false
            }
            if (filter.selectedBanks.isNotEmpty()) {
                // The canonical classifier is compared when the account resolves, otherwise the
                // raw one is.
                val spec = LedgerTaxonomy.resolveAccount(transaction.bankClassifier)
                val classifier = spec?.bankClassifier ?: transaction.bankClassifier
                if (classifier !in filter.selectedBanks) return@filter false
            }
            if (filter.selectedCategories.isNotEmpty()) {
                if (transaction.category !in filter.selectedCategories) return@filter false
            }
            // Class names match ignoring case.
            if (filter.selectedClasses.isNotEmpty() &&
                filter.selectedClasses.none { it.equals(transaction.className, ignoreCase = true) }
            ) return@filter false
            when (filter.flowType) {
                FlowFilterType.ALL -> { /* no-op */ }
                FlowFilterType.DEBIT -> if (transaction.debit <= 0.0) return@filter false
                FlowFilterType.CREDIT -> if (transaction.credit <= 0.0) return@filter false
            }
            // The amount is whichever side is nonzero. If both or neither are nonzero, the larger
            // one is used.
            val signedAmount = when {
                transaction.debit > 0.0 && transaction.credit == 0.0 -> transaction.debit
                transaction.credit > 0.0 && transaction.debit == 0.0 -> transaction.credit
                else -> maxOf(transaction.debit, transaction.credit)
            }
            if (minAmt != null && signedAmount < minAmt) return@filter false
            if (maxAmt != null && signedAmount > maxAmt) return@filter false
            // Period filter.
            if (periodStart.isNotBlank() && transaction.dateIso < periodStart) return@filter false
            if (periodEnd.isNotBlank() && transaction.dateIso > periodEnd) return@filter false
            // An empty query keeps every transaction that passed the checks above.
            if (q.isBlank()) return@filter true
            // A substring hit in any searched field keeps the transaction. The cheaper fields are
            // checked first.
            val accountDisplay = LedgerTaxonomy.displayAccountName(transaction.bankClassifier).lowercase()
            val detailHit = transaction.details.lowercase().contains(q)
            if (detailHit) return@filter true
            val classHit = transaction.className.lowercase().contains(q)
            if (classHit) return@filter true
            val catHit = transaction.category?.title?.lowercase()?.contains(q) == true
            if (catHit) return@filter true
            val classifierHit = transaction.bankClassifier.lowercase().contains(q)
            classifierHit || accountDisplay.contains(q) || transaction.dateIso.contains(q)
        }
    }

    /**
     * Returns (startIso, endIso) strings ("yyyy-MM-dd") for the active [LedgerFilterState].
     * Empty string means no bound on that side.
     */
    private fun resolvePeriodBounds(filter: LedgerFilterState, transactions: List<LedgerTransaction>): Pair<String, String> {
        return when (filter.periodType) {
            TransactionPeriodFilterType.ALL -> Pair("", "")
            TransactionPeriodFilterType.MONTH -> {
                val ym = filter.periodMonthYm.ifBlank { "2026-11" }
                // ISO dates compare as strings, so "-31" is an inclusive upper bound for every day
                // of the month, whatever its length.
                Pair("$ym-01", "$ym-31")
            }
            TransactionPeriodFilterType.QUARTER -> {
                val parts = filter.periodQuarter.split("-Q")
                val y = parts.getOrNull(0)?.toIntOrNull() ?: filter.periodYear
                val q = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(1, 4) ?: 4
                // For example, "2024-Q3" gives months 07 to 09. Quarters outside 1..4 are clamped,
                // and an unparsable quarter falls back to 4.
                val startMonth = (q - 1) * 3 + 1
                val endMonth = q * 3
                Pair("%04d-%02d-01".format(y, startMonth), "%04d-%02d-31".format(y, endMonth))
            }
            TransactionPeriodFilterType.YTD -> {
                // YTD ends today, not at the latest transaction.
                val ref = todayIso()
                val y = ref.take(4).toIntOrNull() ?: filter.periodYear
                Pair("%04d-01-01".format(y), ref)
            }
            TransactionPeriodFilterType.YEAR -> {
                val y = filter.periodYear
                Pair("%04d-01-01".format(y), "%04d-12-31".format(y))
            }
            TransactionPeriodFilterType.WEEK -> {
                // The reference is the latest date among transactions not on discontinued
                // accounts, and falls back to today if none exists or the date is shorter than
                // "yyyy-MM-dd".
                val ref = transactions.filter { it.accountSpec?.isDiscontinued != true }
                    .maxOfOrNull { it.dateIso }?.takeIf { it.length >= 10 }
                    ?: todayIso()
                // Calendar months are 0-based, hence the -1 below, and set() changes only the
                // date, keeping the current time of day.
                val cal = Calendar.getInstance()
                val parts = ref.split("-")
                if (parts.size == 3) {
                    val y = parts[0].toIntOrNull() ?: 2026
                    val mo = (parts[1].toIntOrNull() ?: 12) - 1
                    val day = parts[2].toIntOrNull() ?: 5
                    cal.set(y, mo, day)
                }
                val endIso = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(cal.time)
                // The end day is inclusive, so going back 6 days gives a 7-day window. For
                // example, an end of 2024-03-10 gives a start of 2024-03-04.
                cal.add(Calendar.DAY_OF_YEAR, -6)
                val startIso = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(cal.time)
                Pair(startIso, endIso)
            }
            TransactionPeriodFilterType.CUSTOM -> {
                Pair(filter.startDateIso, filter.endDateIso)
            }
        }
    }
}
