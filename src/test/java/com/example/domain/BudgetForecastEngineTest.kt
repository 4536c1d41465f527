/*
 * Checks BudgetForecastEngine on a four-row ledger plus stored monthly records and sub-items. The
 * forecast test shows how each class gets its amount: its sub-items first, then a stored record
 * for the month, then the average of the prior months. It also covers the proportional spread of
 * an edited category total. The second test compares a past month's budgets, taken from base
 * targets, stored records or class defaults, with what was actually spent.
 */
package com.example.domain

import com.example.domain.ForecastValueSource.MANUAL
import com.example.domain.ForecastValueSource.SUBLIST
import com.example.domain.ForecastValueSource.THREE_MONTH_AVG
import org.junit.Assert.assertEquals
import org.junit.Test

class BudgetForecastEngineTest {

    private val ledger = listOf(
        tx(1, "2026-10-04", "2 A&S", "Groceries", "Jumbo", debit = 300.0),
        tx(2, "2026-11-04", "2 A&S", "Groceries", "Jumbo", debit = 150.0),
        tx(3, "2026-11-10", "4 BOI", "Restaurant", "Bistro", debit = 120.0),
        tx(4, "2026-11-25", "2 A&S", "Salary", "Payroll", credit = 3000.0)
    )
    /**
     * The lower-case name in the first record still matches Restaurant for its month; the second
     * record applies only to the earlier month.
     */
    private val stored = listOf(
        MonthlyBudgetRecord("2026-12", "restaurant", 80.0),
        MonthlyBudgetRecord("2026-11", "Restaurant", 90.0)
    )
    private val subItems = listOf(
        MonthlyBudgetSubItem(1, "2026-12", "Snacks", "Coffee", 20.0),
        MonthlyBudgetSubItem(2, "2026-12", "Snacks", "Lunch", 15.5)
    )

    @Test
    fun forecastGroupsTakeSublistThenManualThenThreeMonthAverage() {
        val groups = BudgetForecastEngine.buildForecastGroups("2026-12", ledger, stored, subItems)
        assertEquals(LedgerCategory.entries, groups.map { it.category })
        val food = groups.single { it.category == LedgerCategory.FOOD }
        assertEquals(
            listOf(
                Triple("Alcohol", 0.0, THREE_MONTH_AVG),
                // Two of the three prior months hold data: (300 + 150) / 2.
                Triple("Groceries", 225.0, THREE_MONTH_AVG),
                Triple("Restaurant", 80.0, MANUAL),
                Triple("Snacks", 35.5, SUBLIST)
            ),
            food.classes.map { Triple(it.spec.className, it.amountEur, it.source) }
        )
        // The total adds the chosen amounts, 0 + 225 + 80 + 35.5 = 340.5, while the average total
        // ignores overrides: 225 plus Restaurant's 120 / 2 = 60 gives 285.
        assertEquals(340.5, food.totalEur, 1e-9)
        assertEquals(285.0, food.threeMonthAvgTotalEur, 1e-9)
        // The divisor counts prior months holding any row, two here, so Salary's single 3000
        // averages 1500.
        val salary = groups.single { it.category == LedgerCategory.PAYMENT }.classes.single { it.spec.className == "Salary" }
        assertEquals(1500.0, salary.amountEur, 1e-9)
        // A month whose window holds no rows at all falls back to the class defaults.
        val later = BudgetForecastEngine.buildForecastGroups("2027-06", ledger, emptyList(), emptyList())
        // Below, a total of 100 is split by each share of 340.5: Groceries 225 gives 66.08,
        // Restaurant 80 gives 23.49, Alcohol 0, and Snacks, last, gets 100 − 66.08 − 23.49 =
        // 10.43, so the rounded parts still sum to 100.
        assertEquals(650.0, later.single { it.category == LedgerCategory.FOOD }.classes.single { it.spec.className == "Groceries" }.amountEur, 0.0)

        // Editing the category total spreads it in proportion; the last class takes the rest.
        assertEquals(
            mapOf("Alcohol" to 0.0, "Groceries" to 66.08, "Restaurant" to 23.49, "Snacks" to 10.43),
            BudgetForecastEngine.distributeCategoryTotalToClasses(food, 100.0)
        )
    }

    @Test
    fun pastMonthComparesStoredBudgetWithActuals() {
        // Months before the current one that have data, newest first; the current month is left
        // out.
        assertEquals(
            listOf("2026-11", "2026-10"),
            BudgetForecastEngine.availablePastMonths("2026-12", ledger, stored, subItems)
        )
        val base = listOf(BudgetTarget("Groceries", LedgerCategory.FOOD, 0.0, 600.0, true))
        val groups = BudgetForecastEngine.buildPastMonthComparison("2026-11", ledger, stored, subItems, base)
        fun row(name: String) = groups.flatMap { it.classes }.single { it.spec.className == name }
        // Budget from the base target, from the stored month record, from the class default.
        assertEquals(Triple(600.0, 150.0, 450.0), row("Groceries").let { Triple(it.storedBudgetEur, it.actualSpentEur, it.varianceEur) })
        assertEquals(Triple(90.0, 120.0, -30.0), row("Restaurant").let { Triple(it.storedBudgetEur, it.actualSpentEur, it.varianceEur) })
        // Salary has neither a target nor a record, so its class default of 8700 is the budget,
        // and an actual of 3000 gives −5700.
        assertEquals(Triple(8700.0, 3000.0, -5700.0), row("Salary").let { Triple(it.storedBudgetEur, it.actualSpentEur, it.varianceEur) })
        val food = groups.single { it.category == LedgerCategory.FOOD }
        // Budgets 600 + 90 plus the Alcohol and Snacks defaults make 740; actuals 150 + 120 make
        // 270.
        assertEquals(740.0, food.storedBudgetTotalEur, 1e-9)
        assertEquals(270.0, food.actualTotalEur, 1e-9)
    }
}
