/*
 * Checks a twelve-month projection that starts in December 2026 from a balance of 500, with 3000
 * in and 2500 out each month, a 1000 safety buffer, a one-time February item and a monthly item
 * from December.
 */
package com.example.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ForesightEngineTest {

    @Test
    fun twelveMonthsWithOneTimeAndRecurringItems() {
        val flights = ForesightPlannedExpense(1, "Flights", "Travel", "2027-02", 800.0)
        val gym = ForesightPlannedExpense(2, "Gym", "Self Care", "2026-12", 100.0, isRecurringMonthly = true)
        val months = ForesightEngine.project12Months(500.0, 3000.0, 2500.0, listOf(flights, gym), 1000.0, 2026, 12)

        assertEquals(12, months.size)
        assertEquals(listOf("2026-12", "2027-01", "2027-02"), months.take(3).map { it.monthYm })
        assertEquals(listOf("Dec 26", "Jan 27", "Nov 27"), listOf(months[0], months[1], months[11]).map { it.monthLabel })
        assertEquals(listOf(flights, gym), months[2].customItems)
        // Each month nets 500 before items. The 100 gym item applies every month and the 800
        // flights only in February, which gives 400, 400 and then -400.
        assertEquals(listOf(400.0, 400.0, -400.0), months.take(3).map { it.netChange })
        // 500 + 12×500 − 12×100 − 800 = 4500, while the baseline alone ends at 500 + 12×500 =
        // 6500.
        assertEquals(4500.0, months.last().endingBalance, 1e-9)
        assertEquals(6500.0, months.last().baselineOnlyEndingBalance, 1e-9)
        // The balance is 900 after December and after February.
        assertEquals(listOf("2026-12", "2027-02"), months.filter { it.belowSafetyBuffer }.map { it.monthYm })
    }
}
