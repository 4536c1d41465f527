/*
 * Checks the goals engine against a small savings ledger, account summaries and a flat foresight
 * projection. The engine turns these into one savings overview and a list of evaluated goals. Each
 * evaluated goal carries its maximum allocation and a realism assessment. The tests also cover
 * spreading a free pool across active goals, the sandbox savings baseline and shortening a goal's
 * link for display.
 */
package com.example.domain

import com.example.domain.GoalPoolBasis.CASH_ABOVE_BUFFER
import com.example.domain.GoalPoolBasis.SAVINGS_POOL
import org.junit.Assert.assertEquals
import org.junit.Test

class GoalsEngineTest {

    /**
     * Only the three Savings rows count. Debits are deposits (500 + 700 = 1200) and the credit is
     * a withdrawal (200), so the raw savings come to 1000. The Groceries row is ignored.
     */
    private val ledger = listOf(
        tx(1, "2026-10-05", "2 A&S", "Savings", "Deposit", debit = 500.0),
        tx(2, "2026-11-05", "2 A&S", "Savings", "Deposit", debit = 700.0),
        tx(3, "2026-11-20", "2 A&S", "Savings", "Withdrawal", credit = 200.0),
        tx(4, "2026-11-21", "2 A&S", "Groceries", "Jumbo", debit = 50.0)
    )
    private fun summary(bank: String, balance: Double) =
        AccountBalanceSummary(LedgerTaxonomy.resolveAccount(bank)!!, balance, 0.0, 0.0, 0, 0)
    // Current account 3000, credit card -200, and a discontinued account that never counts.
    private val accounts = listOf(summary("2 A&S", 3000.0), summary("5 BOICC", -200.0), summary("1 Alex", 999.0))
    /**
     * Each month nets +500 from 2800, so the lowest ending balance is 3300 after December and the
     * average surplus is 500.
     */
    private val foresight = ForesightEngine.project12Months(2800.0, 3000.0, 2500.0, emptyList(), 1000.0, 2026, 12)
    private val bike = SavingsGoal(1, "Bike", 600.0, allocatedAmountEur = 100.0)
    private val trip = SavingsGoal(2, "Trip", 2000.0)
    private val sofa = SavingsGoal(3, "Sofa", 150.0, 150.0, isCompleted = true, spentAmountEur = 150.0)
    private val plant = SavingsGoal(4, "Plant", 50.0)
    private val goals = listOf(bike, trip, sofa, plant)

    private fun evaluate(live: Boolean = true, basis: GoalPoolBasis = SAVINGS_POOL, txs: List<LedgerTransaction> = ledger) =
        GoalsEngine.evaluateGoals(goals, txs, accounts, foresight, 1000.0, live, basis)

    @Test
    fun evaluationSummarisesThePoolAndRatesEachGoal() {
        val (overview, evaluated) = evaluate()
        // Available pool: 1000 raw − 150 spent on the completed sofa = 850. Unallocated pool: 850
        // − the bike's 100 = 750. Monthly savings: October nets 500 and November nets 700 − 200,
        // so the average is 500.
        assertEquals(
            SavingsOverviewSummary(
                rawLedgerSavingsEur = 1000.0, completedGoalsSpentEur = 150.0, availableSavedPoolEur = 850.0,
                savingsTxCount = 3, totalSavingsDepositsEur = 1200.0, totalSavingsWithdrawalsEur = 200.0,
                avgMonthlySavedEur = 500.0, latestSavingsTx = ledger[2], liquidAccountCashEur = 3000.0,
                freeCashAboveBufferEur = 1800.0, activePoolBasis = SAVINGS_POOL, activeFinitePoolEur = 850.0,
                totalAllocatedToActiveGoalsEur = 100.0, unallocatedFinitePoolEur = 750.0,
                avgMonthlyForesightSurplusEur = 500.0, minForesightEndingBalanceEur = 3300.0
            ),
            overview
        )
        // Under the cash basis the finite pool is the 1800 of free cash, and 1800 − 100 allocated
        // = 1700.
        assertEquals(1700.0, evaluate(basis = CASH_ABOVE_BUFFER).first.unallocatedFinitePoolEur, 0.0)

        val (b, t, s) = evaluated
        // Each cap is the smaller of the target and the existing allocation plus the 750 free.
        // Bike: min(600, 850) = 600. Trip: min(2000, 750) = 750. The completed sofa keeps its 150.
        assertEquals(listOf(600.0, 750.0, 150.0), listOf(b, t, s).map { it.maxAllocatableEur })
        assertEquals(
            GoalRealismAssessment(83, GoalRealismTier.HIGHLY_REALISTIC, "Dec 26 · 1 mo", 1, "Covered by Household cash · Foresight +€500.00", true),
            b.realism
        )
        assertEquals(GoalRealismTier.REALISTIC, t.realism.tier)
        // 2000 at 500 a month takes 4 months, counting December as the first, so the goal ends in
        // March 2027.
        assertEquals("Mar 27 · 4 mo", t.realism.estimatedCompletionLabel)
        assertEquals("Needs €2,000.00 at €500.00/mo pace from Savings & Foresight", t.realism.summaryDetail)
        assertEquals("Completed and spent €150.00", s.realism.summaryDetail)
    }

    @Test
    fun fundedGoalWithForesightBelowBufferSaysForHowLong() {
        // Each month loses 100 from 1000, so every one of the 12 balances is under the 1000
        // buffer.
        val dipping = ForesightEngine.project12Months(1000.0, 2000.0, 2100.0, emptyList(), 1000.0, 2026, 12)
        val r = GoalsEngine.assessGoalRealism(
            SavingsGoal(5, "Camera", 300.0, 300.0), 0.0, 0.0, null, -100.0, 0.0, -50.0, dipping, 1000.0
        )
        assertEquals("100% Funded · Ready", r.estimatedCompletionLabel)
        assertEquals("Bucket funded · Foresight dips below buffer in 12 month(s)", r.summaryDetail)
    }

    @Test
    fun evenFillSpreadsTheFreePoolSmallestNeedFirst() {
        // As the Goals screen does it: the active goals and the overview's unallocated pool (750).
        val (overview, evaluated) = evaluate()
        val active = evaluated.map { it.goal }.filter { !it.isCompleted }
        // The plant's 50 is the smallest need and is filled first. The remaining 700 is split
        // evenly between the bike and the trip, 350 each. The bike keeps its existing 100, giving
        // 450.
        assertEquals(
            mapOf(4L to 50.0, 1L to 450.0, 2L to 350.0),
            GoalsEngine.computeEvenFillAllocations(active, overview.unallocatedFinitePoolEur)
        )
    }

    @Test
    fun sandboxSavingsAddOnlyRowsFromDecember2026ToTheBaseline() {
        // The dashboard's savings balance uses the same baseline and the same cut-off month.
        val txs = listOf(
            tx(1, "2026-11-02", "2 A&S", "Savings", "Oranje Spaarrekening", credit = 1000.0, debit = 1400.0),
            tx(2, "2026-12-05", "2 A&S", "Savings", "Oranje Spaarrekening", debit = 100.0)
        )
        // The November row falls before the December 2026 cut-off and adds nothing. Only
        // December's 100 debit lands on top of the baseline.
        assertEquals(8956.10, evaluate(live = false, txs = txs).first.rawLedgerSavingsEur, 1e-9)
    }

    @Test
    fun linkDisplayKeepsHostWithoutWwwAndTheFirstPathSegment() {
        assertEquals("ikea.com/nl", GoalsEngine.formatLinkDisplay("www.ikea.com/nl/en/p/chair-123"))
        assertEquals("coolblue.nl/product", GoalsEngine.formatLinkDisplay(" https://www.coolblue.nl/product/123/sony.html "))
        assertEquals("shop.example.org", GoalsEngine.formatLinkDisplay("https://shop.example.org/"))
        // The first path segment is cut so the whole result is 30 characters.
        assertEquals("example.com/a-very-long-produc", GoalsEngine.formatLinkDisplay("http://example.com/a-very-long-product-slug"))
        assertEquals("", GoalsEngine.formatLinkDisplay("  "))
    }
}
