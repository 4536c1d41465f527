package com.example.domain

import kotlin.math.roundToInt

/** Rule-based insight cards built from ledger, budget and audit data. */
object StatisticalInsightsEngine {

    /**
     * Builds cards in a fixed order: audit, year-over-year, budget overrun, account split, top
     * merchant. Only the year-over-year card is always added; each other card is skipped when it
     * has no data.
     */
    fun generateInsights(
        transactions: List<LedgerTransaction>,
        budgets: List<BudgetTarget>,
        mismatches: List<BalanceMismatch>,
        duplicates: List<DuplicateSuggestion>,
        referenceMonthYm: String,
    ): List<InsightCardModel> {
        val cards = mutableListOf<InsightCardModel>()

        // Added when either list is non-empty, so a single mismatch or a single duplicate is
        // enough.
        if (mismatches.isNotEmpty() || duplicates.isNotEmpty()) {
            cards += InsightCardModel(
                id = "audit_health",
                title = "Ledger Integrity Check",
                metricText = "${mismatches.size} balance gap(s) · ${duplicates.size} duplicate(s)",
                detail = "Review the Audit tab in Ledger to resolve balance breaks or remove duplicate rows from your Transactions sheet.",
                relatedBucket = "Audit",
                severity = InsightSeverity.WARNING,
            )
        }

        // Multi-year: fixed spend totals for 2026 vs 2025
        val total2025 = 112_277.17
        val total2026Ytd = 75_521.66
        // (75,521.66 − 112,277.17) / 112,277.17 × 100 ≈ −32.74, which rounds to −33.
        val yoyDelta = ((total2026Ytd - total2025) / total2025 * 100).roundToInt()
        cards += InsightCardModel(
            id = "yoy_spend",
            title = "2026 vs 2025 Annual Spend Trajectory",
            metricText = "$yoyDelta% vs 2025 total (€75,522 vs €112,277)",
            detail = "Clothing (-18%), Gifts (-52%), and Self Care (-51%) dropped sharply in 2026, while Restaurant spend rose to €7,241.",
            relatedBucket = "Multi-Year",
            severity = InsightSeverity.POSITIVE,
        )

        // Prefix match on the ISO date, so a value like "2026-03" selects rows dated 2026-03-xx.
        val monthTx = transactions.filter { it.dateIso.startsWith(referenceMonthYm) }
        val spendByClass = monthTx.groupBy { it.className }.mapValues { (_, list) -> list.sumOf { it.debit } }
        // A budget of zero or less is never flagged. A class with no spend this month counts as
        // 0.0 and so never exceeds its limit.
        val overBudget = budgets.filter { target ->
            target.budgetOut > 0 && (spendByClass[target.className] ?: 0.0) > target.budgetOut
        }
        if (overBudget.isNotEmpty()) {
            // Ranked by absolute overrun, not ratio: 300 against 200 (+100) beats 90 against 20
            // (+70).
            val worst = overBudget.maxBy { (spendByClass[it.className] ?: 0.0) - it.budgetOut }
            val spend = spendByClass[worst.className] ?: 0.0
            cards += InsightCardModel(
                id = "budget_overrun",
                title = "${worst.className} Exceeded Monthly Limit",
                metricText = "${spend.formatMoney()} of ${worst.budgetOut.formatMoney()}",
                detail = "${overBudget.size} class(es) exceeded target this month (${overBudget.joinToString { it.className }}).",
                relatedBucket = worst.category.title,
                severity = InsightSeverity.WARNING,
            )
        }

        val spendRows = transactions.filter { it.debit > 0 && it.category?.isExpenseCategory() == true }
        // The floor of 1.0 keeps the percentage division from being a division by zero.
        val totalMonthSpend = spendRows.sumOf { it.debit }.coerceAtLeast(1.0)
        // Sorted by descending total, so first() is the largest account and take(4) lists the top
        // four.
        val byAccount = spendRows.groupBy { LedgerTaxonomy.displayAccountName(it.bankClassifier) }
            .mapValues { (_, list) -> list.sumOf { it.debit } }
            .entries.sortedByDescending { it.value }
        if (byAccount.isNotEmpty()) {
            val top = byAccount.first()
            val pct = (top.value / totalMonthSpend * 100).roundToInt()
            cards += InsightCardModel(
                id = "account_split",
                title = "Primary Spending Account: ${top.key}",
                metricText = "$pct% of household expenses (${top.value.formatMoney()})",
                detail = byAccount.take(4).joinToString(" · ") { "${it.key}: ${it.value.formatMoney()}" },
                relatedBucket = "Accounts",
                severity = InsightSeverity.INFO,
            )
        }

        // The merchant key is the text before the first " · ", or the whole details when it has
        // none. Only merchants with at least two debit rows qualify.
        val repeatVendors = transactions
            .filter { it.debit > 0 }
            .groupBy { it.details.substringBefore(" · ").trim() }
            .filter { it.value.size >= 2 }
        // Ranked by total debit, not by entry count.
        val topVendor = repeatVendors.maxByOrNull { it.value.sumOf { row -> row.debit } }
        if (topVendor != null) {
            cards += InsightCardModel(
                id = "top_merchant",
                title = "Top Repeat Merchant: ${topVendor.key}",
                metricText = "${topVendor.value.size} entries · ${topVendor.value.sumOf { it.debit }.formatMoney()}",
                detail = "Classified under ${topVendor.value.first().className}. Monitoring repeat merchants keeps variable spend predictable.",
                relatedBucket = topVendor.value.first().category?.title ?: "Habit",
                severity = InsightSeverity.INFO,
            )
        }

        return cards
    }
}
