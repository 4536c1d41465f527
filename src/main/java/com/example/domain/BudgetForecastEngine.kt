/*
 * Forecasts monthly budgets for each ledger class and compares budgets for past months with actual
 * transactions, using zero-padded "yyyy-MM" month strings throughout. The month helpers produce
 * selectable future months and the three-month look-back window. computeThreeMonthAverages feeds
 * buildForecastGroups, which lets stored sublist items and manual records override those averages
 * for each class and then totals the classes for each category. distributeCategoryTotalToClasses
 * spreads an edited category total back over a group's classes. availablePastMonths lists earlier
 * months that have any data, and buildPastMonthComparison sets each class's budget for such a
 * month against its transactions.
 */
package com.example.domain

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object BudgetForecastEngine {

    fun currentYearMonth(): String {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so a raw value of 2 is written as "03".
        return String.format("%04d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
    }

    fun generateSelectableFutureMonths(minForecastYm: String = currentYearMonth(), count: Int = 12): List<String> {
        // Unparseable input falls back to 2026-12 as the first selectable month.
        val min = parseYm(minForecastYm) ?: (2026 to 12)
        // Pinning the day to 1 keeps month arithmetic from spilling over, for example from the
        // 31st into the following month.
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, min.first)
        cal.set(Calendar.MONTH, min.second - 1)
        cal.set(Calendar.DAY_OF_MONTH, 1)

        return (0 until count).map {
            // Each offset is added to a fresh clone of the same start, so the offsets do not
            // accumulate.
            val c = cal.clone() as Calendar
            // add rolls the year, so a start of 2026-12 with offset 1 gives 2027-01.
            c.add(Calendar.MONTH, it)
            String.format("%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        }
    }

    fun previousThreeMonths(targetMonthYm: String): List<String> {
        val target = parseYm(targetMonthYm) ?: (2026 to 12)
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, target.first)
        cal.set(Calendar.MONTH, target.second - 1)
        cal.set(Calendar.DAY_OF_MONTH, 1)

        // The window covers the three months before the target and leaves out the target itself,
        // so 2026-02 gives 2025-11, 2025-12 and 2026-01.
        return listOf(-3, -2, -1).map {
            val c = cal.clone() as Calendar
            c.add(Calendar.MONTH, it)
            String.format("%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        }
    }

    fun formatMonthLabel(ym: String): String {
        // Input that does not parse is returned unchanged as its own label.
        val parsed = parseYm(ym) ?: return ym
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, parsed.first)
        cal.set(Calendar.MONTH, (parsed.second - 1).coerceIn(0, 11))
        cal.set(Calendar.DAY_OF_MONTH, 1)
        // Locale.US fixes English month abbreviations, giving labels such as "Mar 2026".
        return SimpleDateFormat("MMM yyyy", Locale.US).format(cal.time)
    }

    fun computeThreeMonthAverages(
        targetMonthYm: String,
        transactions: List<LedgerTransaction>
    ): Map<String, Double> {
        val windowMonths = previousThreeMonths(targetMonthYm)
        // Transactions match on the prefix of dateIso, so only dates that begin with "yyyy-MM"
        // fall into the window.
        val windowTransactions = transactions.filter { txn ->
            windowMonths.any { month -> txn.dateIso.startsWith(month) }
        }
        // The divisor counts the distinct window months that have a transaction in any class,
        // clamped to 1..3, so data in only two of the three months divides each class total by 2.
        val monthsWithData = windowTransactions.map { it.dateIso.take(7) }.distinct().size.coerceIn(1, 3)

        return LedgerTaxonomy.classes.associate { spec ->
            val rows = windowTransactions.filter { it.className.equals(spec.className, ignoreCase = true) }
            // Defaults are used only when the whole window has no transactions; a class without
            // rows while other classes have rows averages to 0.0.
            val monthlyValue = if (windowTransactions.isEmpty()) {
                if (spec.category == LedgerCategory.PAYMENT) spec.defaultBudgetIn else spec.defaultBudgetOut
            } else {
                // Payment classes count credit when it is positive and debit otherwise; other
                // categories count debit only. A payment total of 300 over two months with data
                // yields 150.0.
                val total = rows.sumOf { txn ->
                    if (spec.category == LedgerCategory.PAYMENT) txn.credit.takeIf { it > 0.0 } ?: txn.debit
                    else txn.debit
                }
                roundTwoDecimals(total / monthsWithData)
            }
            spec.className to monthlyValue
        }
    }

    fun buildForecastGroups(
        targetMonthYm: String,
        transactions: List<LedgerTransaction>,
        storedMonthlyBudgets: List<MonthlyBudgetRecord>,
        subItems: List<MonthlyBudgetSubItem>
    ): List<CategoryForecastGroup> {
        val averages = computeThreeMonthAverages(targetMonthYm, transactions)
        // Keys are lowercased so that stored records and sublist items match class names
        // regardless of case.
        val stored = storedMonthlyBudgets
            .filter { it.monthYm == targetMonthYm }
            .associateBy { it.className.lowercase() }
        val sublists = subItems
            .filter { it.monthYm == targetMonthYm }
            .groupBy { it.className.lowercase() }

        return LedgerCategory.entries.map { category ->
            val classes = LedgerTaxonomy.classesForCategory(category).map { spec ->
                val avg = averages[spec.className] ?: 0.0
                val detail = sublists[spec.className.lowercase()].orEmpty()
                val storedRow = stored[spec.className.lowercase()]

                val amount: Double
                val source: ForecastValueSource
                // Precedence: a non-empty sublist wins over a manual record, which wins over the
                // three-month average, and source records which one was used.
                when {
                    detail.isNotEmpty() -> {
                        amount = roundTwoDecimals(detail.sumOf { it.amountEur })
                        source = ForecastValueSource.SUBLIST
                    }
                    storedRow != null -> {
                        amount = roundTwoDecimals(storedRow.amountEur)
                        source = ForecastValueSource.MANUAL
                    }
                    else -> {
                        amount = avg
                        source = ForecastValueSource.THREE_MONTH_AVG
                    }
                }

                ClassForecastRow(
                    spec = spec,
                    monthYm = targetMonthYm,
                    threeMonthAvgEur = avg,
                    amountEur = amount,
                    source = source,
                    sublistItems = detail
                )
            }

            // Class amounts are summed unrounded and then rounded once for each category total.
            CategoryForecastGroup(
                category = category,
                monthYm = targetMonthYm,
                totalEur = roundTwoDecimals(classes.sumOf { it.amountEur }),
                threeMonthAvgTotalEur = roundTwoDecimals(classes.sumOf { it.threeMonthAvgEur }),
                classes = classes
            )
        }
    }

    fun distributeCategoryTotalToClasses(
        group: CategoryForecastGroup,
        newCategoryTotalEur: Double
    ): Map<String, Double> {
        // A negative requested total is clamped to 0 before it is distributed.
        val target = roundTwoDecimals(newCategoryTotalEur.coerceAtLeast(0.0))
        val rows = group.classes
        if (rows.isEmpty()) return emptyMap()
        val sourceTotal = rows.sumOf { it.amountEur }
        var allocated = 0.0
        val result = mutableMapOf<String, Double>()
        rows.forEachIndexed { idx, row ->
            val value = when {
                // The last class takes the remainder, so rounding drift lands on it and the parts
                // add up to the target: 100 over three equal rows gives 33.33, 33.33 and 34.34
                // minus 1, that is 33.34.
                idx == rows.lastIndex -> roundTwoDecimals((target - allocated).coerceAtLeast(0.0))
                // Shares are proportional to the current amounts; when those sum to zero, the
                // target is split evenly instead.
                sourceTotal > 0.0 -> roundTwoDecimals(row.amountEur / sourceTotal * target)
                else -> roundTwoDecimals(target / rows.size)
            }
            allocated += value
            result[row.spec.className] = value
        }
        return result
    }

    fun availablePastMonths(
        currentYm: String = currentYearMonth(),
        transactions: List<LedgerTransaction>,
        storedMonthlyBudgets: List<MonthlyBudgetRecord>,
        subItems: List<MonthlyBudgetSubItem>
    ): List<String> {
        // Only dates at least seven characters long contribute; string comparison orders months
        // correctly because "yyyy-MM" is zero-padded.
        val fromTransactions = transactions.mapNotNull { txn ->
            txn.dateIso.take(7).takeIf { ym -> ym.length == 7 && ym < currentYm }
        }
        val fromStored = storedMonthlyBudgets.mapNotNull { it.monthYm.takeIf { ym -> ym < currentYm } }
        val fromSub = subItems.mapNotNull { it.monthYm.takeIf { ym -> ym < currentYm } }
        // Duplicate months are merged and the list runs from the newest month to the oldest.
        return (fromTransactions + fromStored + fromSub).distinct().sortedDescending()
    }

    fun buildPastMonthComparison(
        pastMonthYm: String,
        transactions: List<LedgerTransaction>,
        storedMonthlyBudgets: List<MonthlyBudgetRecord>,
        subItems: List<MonthlyBudgetSubItem>,
        fallbackBaseBudgets: List<BudgetTarget>
    ): List<PastCategoryComparisonGroup> {
        val monthTransactions = transactions.filter { it.dateIso.startsWith(pastMonthYm) }
        val stored = storedMonthlyBudgets
            .filter { it.monthYm == pastMonthYm }
            .associateBy { it.className.lowercase() }
        val sublists = subItems
            .filter { it.monthYm == pastMonthYm }
            .groupBy { it.className.lowercase() }
        val fallbackMap = fallbackBaseBudgets.associateBy { it.className.lowercase() }

        return LedgerCategory.entries.map { category ->
            val rows = LedgerTaxonomy.classesForCategory(category).map { spec ->
                val stamped = sublists[spec.className.lowercase()].orEmpty()
                val storedRow = stored[spec.className.lowercase()]
                val fallback = fallbackMap[spec.className.lowercase()]
                // Budget precedence: sublist sum, then stored record, then fallback base budget,
                // then class default; payment classes use the "in" values, all others the "out"
                // values.
                val storedBudget = when {
                    stamped.isNotEmpty() -> roundTwoDecimals(stamped.sumOf { it.amountEur })
                    storedRow != null -> roundTwoDecimals(storedRow.amountEur)
                    category == LedgerCategory.PAYMENT -> fallback?.budgetIn ?: spec.defaultBudgetIn
                    else -> fallback?.budgetOut ?: spec.defaultBudgetOut
                }
                // Unlike the averages, actual payments here count credit only, and actual spending
                // in other categories counts debit only.
                val actualValue = monthTransactions
                    .filter { it.className.equals(spec.className, ignoreCase = true) }
                    .sumOf { txn ->
                        if (category == LedgerCategory.PAYMENT) txn.credit else txn.debit
                    }
                    .let(::roundTwoDecimals)
                // A positive variance means a better result than planned: payments above budget,
                // or spending below budget, for example a budget of 200 with 150 spent gives 50.0.
                val difference = if (category == LedgerCategory.PAYMENT) {
                    roundTwoDecimals(actualValue - storedBudget)
                } else {
                    roundTwoDecimals(storedBudget - actualValue)
                }

                PastClassComparisonRow(
                    spec = spec,
                    storedBudgetEur = storedBudget,
                    actualSpentEur = actualValue,
                    varianceEur = difference
                )
            }

            PastCategoryComparisonGroup(
                category = category,
                storedBudgetTotalEur = roundTwoDecimals(rows.sumOf { it.storedBudgetEur }),
                actualTotalEur = roundTwoDecimals(rows.sumOf { it.actualSpentEur }),
                classes = rows
            )
        }
    }

    /**
     * Returns null when there are not exactly two dash-separated parts, when a part is not an
     * integer, or when the month is outside 1..12; " 2026-3 " parses to (2026, 3), and the year is
     * not range-checked.
     */
    private fun parseYm(ym: String): Pair<Int, Int>? {
        val parts = ym.trim().split("-")
        if (parts.size != 2) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (m !in 1..12) return null
        return y to m
    }

    private fun roundTwoDecimals(value: Double): Double {
        // kotlin.math.round sends ties to the even integer, so a scaled value of 12.5 becomes 12.
        return kotlin.math.round(value * 100.0) / 100.0
    }
}
