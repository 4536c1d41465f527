/*
 * Checks the insight cards built from a ledger covering May–June 2025 and November 2026, two Food
 * budgets, the ledger's own balance and duplicate audits, and November 2026 as the current month.
 * The cards must come out in a fixed order, and each test reads its headline, detail and severity
 * text.
 */
package com.example.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class StatisticalInsightsEngineTest {

    private val ledger = listOf(
        tx(1, "2025-05-10", "2 A&S", "Groceries", "Jumbo", debit = 1000.0),
        tx(2, "2025-06-01", "4 BOI", "Restaurant", "Trattoria", debit = 250.0),
        tx(3, "2026-11-03", "2 A&S", "Groceries", "Albert Heijn · Pin", debit = 300.0, balance = 1000.0),
        // 1000 - 350 should leave 650: one balance gap.
        tx(4, "2026-11-10", "2 A&S", "Groceries", "Albert Heijn", debit = 350.0, balance = 600.0),
        tx(5, "2026-11-12", "4 BOI", "Restaurant", "Pizza Place", debit = 400.0),
        tx(6, "2026-11-25", "2 A&S", "Salary", "Payroll", credit = 3000.0)
    )
    private val budgets = listOf(
        BudgetTarget("Groceries", LedgerCategory.FOOD, 0.0, 600.0, true),
        BudgetTarget("Restaurant", LedgerCategory.FOOD, 0.0, 100.0, true)
    )

    // As the dashboard state builds them: audits from the same ledger, the latest ledger month.
    private fun insights(txs: List<LedgerTransaction>) = StatisticalInsightsEngine.generateInsights(
        txs, budgets, ReconciliationEngine.findBalanceMismatches(txs), DuplicateDetector.findDuplicates(txs), "2026-11"
    )

    @Test
    fun cardsComeFromTheLedgerInTheirFixedOrder() {
        val cards = insights(ledger).associateBy { it.id }
        // The single audit gap is the one between rows 3 and 4.
        assertEquals(listOf("audit_health", "yoy_spend", "budget_overrun", "account_split", "top_merchant"), cards.keys.toList())
        assertEquals("1 balance gap(s) · 0 duplicate(s)", cards.getValue("audit_health").metricHeadline)

        // 2026 spend 1050 against 1250 in 2025.
        val yoy = cards.getValue("yoy_spend")
        assertEquals("2026 vs 2025 Annual Spend Trajectory", yoy.title)
        // Spend counts debits only. 2026: 300 + 350 + 400 = 1050. 2025: 1000 + 250 = 1250. (1050 −
        // 1250) / 1250 = −16%.
        assertEquals("-16% vs 2025 total (€1,050.00 vs €1,250.00)", yoy.metricHeadline)
        // Groceries fell from 1000 to 650 and Restaurant rose from 250 to 400. The salary credit
        // is not spend.
        assertEquals("Largest changes: Groceries (-€350.00), Restaurant (+€150.00).", yoy.detail)
        assertEquals(InsightSeverity.POSITIVE, yoy.severity)

        val overrun = cards.getValue("budget_overrun")
        // Both classes are over in November: Groceries 650 of 600 and Restaurant 400 of 100. The
        // title names only Restaurant.
        assertEquals("Restaurant Exceeded Monthly Limit", overrun.title)
        assertEquals("€400.00 of €100.00", overrun.metricHeadline)
        assertEquals("2 class(es) exceeded target this month (Groceries, Restaurant).", overrun.detail)

        val split = cards.getValue("account_split")
        // The "2 A&S" rows show under the name ING Shared, and 650 / 1050 rounds to 62%.
        assertEquals("Primary Spending Account: ING Shared", split.title)
        // November's spend alone, as the budget card's.
        assertEquals("62% of household expenses (€650.00)", split.metricHeadline)
        assertEquals("ING Shared: €650.00 · BOI: €400.00", split.detail)

        val merchant = cards.getValue("top_merchant")
        assertEquals("Top Repeat Merchant: Albert Heijn", merchant.title)
        // "Albert Heijn · Pin" and "Albert Heijn" group as one merchant: 300 + 350 = 650.
        assertEquals("2 entries · €650.00", merchant.metricHeadline)
        assertEquals("Food", merchant.categoryTag)
    }

    @Test
    fun noYearOverYearCardWithoutPreviousYearSpend() {
        // Dropping the first two rows removes all 2025 spend.
        assertFalse(insights(ledger.drop(2)).any { it.id == "yoy_spend" })
    }
}
