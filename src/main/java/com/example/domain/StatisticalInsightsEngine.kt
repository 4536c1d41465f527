/*
 * Turns ledger transactions, budget targets and audit findings into insight cards through one
 * stateless function. Each card is worked out on its own from the inputs and is added only when
 * its data exists, so the result may be empty and holds at most five cards. The reference month
 * string drives both halves of the logic: its first four characters pick the years to compare, and
 * the whole string is matched as a prefix of ISO dates to pick the month's rows.
 */
package com.example.domain

import kotlin.math.abs
import kotlin.math.roundToInt

/** Rule-based insight cards built from ledger, budget and audit data. */
object StatisticalInsightsEngine {

    /**
     * Builds cards in a fixed order: audit, year-over-year, budget overrun, account split, top
     * merchant. Each card is skipped when it has no data.
     */
    fun generateInsights(
        transactions: List<LedgerTransaction>,
        budgets: List<BudgetTarget>,
        mismatches: List<BalanceMismatch>,
        duplicates: List<DuplicateSuggestion>,
        referenceMonthYm: String,
    ): List<InsightCardModel> {
        val cards = mutableListOf<InsightCardModel>()

        // Either kind of audit finding is enough to add this card, and the headline shows both
        // counts.
        if (mismatches.isNotEmpty() || duplicates.isNotEmpty()) {
            cards += InsightCardModel(
                id = "audit_health",
                title = "Ledger Integrity Check",
                metricHeadline = "${mismatches.size} balance gap(s) · ${duplicates.size} duplicate(s)",
                detail = "Review the Audit tab in Ledger to resolve balance breaks or remove duplicate rows from your Transactions sheet.",
                categoryTag = "Audit",
                severity = InsightSeverity.WARNING,
            )
        }

        // Multi-year: this year's expense spend to date against the whole previous year, from the
        // ledger. Skipped when the ledger holds no spend for the previous year.
        val spendRows = transactions.filter { it.debit > 0 && it.category?.isExpenseCategory == true }
        // The year is the first four characters, so "2024-03" gives "2024" and lastYear "2023"; a
        // non-numeric prefix makes lastYear "-1".
        val thisYear = referenceMonthYm.take(4)
        val lastYear = ((thisYear.toIntOrNull() ?: 0) - 1).toString()
        // Sums the expense debits whose date starts with the given year, grouped by className.
        fun spendByClassIn(year: String) = spendRows
            .filter { it.dateIso.startsWith(year) }
            .groupBy { it.className }.mapValues { (_, list) -> list.sumOf { it.debit } }
        val thisYearByClass = spendByClassIn(thisYear)
        val lastYearByClass = spendByClassIn(lastYear)
        val totalLastYear = lastYearByClass.values.sum()
        if (totalLastYear > 0) {
            val totalThisYear = thisYearByClass.values.sum()
            // Example: 1200 spent this year against 1000 last year gives (200 / 1000 * 100) = 20.
            val yoyDelta = ((totalThisYear - totalLastYear) / totalLastYear * 100).roundToInt()
            // The three classes whose spend moved most between the two years, in either direction.
            val movers = (thisYearByClass.keys + lastYearByClass.keys)
                .map { it to (thisYearByClass[it] ?: 0.0) - (lastYearByClass[it] ?: 0.0) }
                .sortedByDescending { abs(it.second) }
                .take(3)
            // A class present in only one year counts as 0.0 in the other, and a rounded change of
            // 0% or less is shown as positive.
            cards += InsightCardModel(
                id = "yoy_spend",
                title = "$thisYear vs $lastYear Annual Spend Trajectory",
                metricHeadline = "$yoyDelta% vs $lastYear total (${formatMoney(totalThisYear)} vs ${formatMoney(totalLastYear)})",
                detail = "Largest changes: " + movers.joinToString(", ") { (cls, delta) -> "$cls (${formatMoney(delta, includeSign = true)})" } + ".",
                categoryTag = "Multi-Year",
                severity = if (yoyDelta <= 0) InsightSeverity.POSITIVE else InsightSeverity.WARNING,
            )
        }

        val monthTx = transactions.filter { it.dateIso.startsWith(referenceMonthYm) }
        // Unlike spendRows, this sums every debit in the month, whatever its category, under its
        // className.
        val spendByClass = monthTx.groupBy { it.className }.mapValues { (_, list) -> list.sumOf { it.debit } }
        // A target with budgetOut of zero or less never counts as exceeded.
        val overBudget = budgets.filter { target ->
            target.budgetOut > 0 && (spendByClass[target.className] ?: 0.0) > target.budgetOut
        }
        if (overBudget.isNotEmpty()) {
            // The worst class is the one with the largest overshoot in money, so spend of 600
            // against 500 (over by 100) loses to 250 against 100 (over by 150).
            val worst = overBudget.maxBy { (spendByClass[it.className] ?: 0.0) - it.budgetOut }
            val spend = spendByClass[worst.className] ?: 0.0
            cards += InsightCardModel(
                id = "budget_overrun",
                title = "${worst.className} Exceeded Monthly Limit",
                metricHeadline = "${formatMoney(spend)} of ${formatMoney(worst.budgetOut)}",
                detail = "${overBudget.size} class(es) exceeded target this month (${overBudget.joinToString { it.className }}).",
                categoryTag = worst.category.title,
                severity = InsightSeverity.WARNING,
            )
        }

        // The reference month's expense spend. The floor of 1.0 keeps the percentage division from
        // being a division by zero.
        val monthSpendRows = spendRows.filter { it.dateIso.startsWith(referenceMonthYm) }
        val totalMonthSpend = monthSpendRows.sumOf { it.debit }.coerceAtLeast(1.0)
        // Rows are grouped by display name, so classifiers with the same display name merge, and
        // sorting largest first makes first() the top account and take(4) the four biggest.
        val byAccount = monthSpendRows.groupBy { LedgerTaxonomy.displayAccountName(it.bankClassifier) }
            .mapValues { (_, list) -> list.sumOf { it.debit } }
            .entries.sortedByDescending { it.value }
        if (byAccount.isNotEmpty()) {
            val top = byAccount.first()
            // Example: 300 of 1200 month spend gives 25%.
            val pct = (top.value / totalMonthSpend * 100).roundToInt()
            cards += InsightCardModel(
                id = "account_split",
                title = "Primary Spending Account: ${top.key}",
                metricHeadline = "$pct% of household expenses (${formatMoney(top.value)})",
                detail = byAccount.take(4).joinToString(" · ") { "${it.key}: ${formatMoney(it.value)}" },
                categoryTag = "Accounts",
                severity = InsightSeverity.INFO,
            )
        }

        // The merchant key is the trimmed text before the first " · " in details, or the whole
        // text when there is none; every debit row on any date counts, and only merchants with two
        // or more rows are kept.
        val repeatVendors = transactions
            .filter { it.debit > 0 }
            .groupBy { it.details.substringBefore(" · ").trim() }
            .filter { it.value.size >= 2 }
        // The merchant with the largest total debit wins, and on a tie maxByOrNull keeps the first
        // group found.
        val topVendor = repeatVendors.maxByOrNull { it.value.sumOf { row -> row.debit } }
        if (topVendor != null) {
            cards += InsightCardModel(
                id = "top_merchant",
                title = "Top Repeat Merchant: ${topVendor.key}",
                metricHeadline = "${topVendor.value.size} entries · ${formatMoney(topVendor.value.sumOf { it.debit })}",
                detail = "Classified under ${topVendor.value.first().className}. Monitoring repeat merchants keeps variable spend predictable.",
                categoryTag = topVendor.value.first().category?.title ?: "Habit",
                severity = InsightSeverity.INFO,
            )
        }

        return cards
    }
}
