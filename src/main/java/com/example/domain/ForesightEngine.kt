package com.example.domain

object ForesightEngine {

    private val monthNames = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * Projects 12 months forward from [startingBalance].
     *
     * Each month:
     *   net = monthlyIncome − monthlyBaselineExpenses − sum(active planned expenses)
     *   projectedBalance += net  (if negative, balance draws down)
     * A baseline-only balance (without planned expenses) is tracked alongside.
     *
     * A one-time planned expense applies only in its target month.
     * A recurring-monthly planned expense applies in every month.
     */
    fun project12Months(
        startingBalance: Double,
        monthlyIncome: Double,
        monthlyBaselineExpenses: Double,
        plannedExpenses: List<ForesightPlannedExpense>,
        safetyBuffer: Double,
        startYear: Int = 2026,
        startMonth: Int = 12,
    ): List<ForesightMonthProjection> {
        val out = ArrayList<ForesightMonthProjection>(12)
        var running = startingBalance
        var runningBaselineOnly = startingBalance

        for (i in 0 until 12) {
            // Month arithmetic wraps years: starting 2026, month 12, i = 1 gives 24324, so year
            // 2027, month 1, "2027-01", label "Jan 27".
            val absolute = startYear * 12 + (startMonth - 1) + i
            val y = absolute / 12
            val mo = absolute % 12 + 1
            val ym = "%04d-%02d".format(y, mo)
            val label = "${monthNames[mo - 1]} ${y % 100}"

            // Collect planned expenses active this month
            val activeExpenses = plannedExpenses
                .filter { it.isRecurringMonthly || it.targetMonthYm == ym }
            val plannedTotal = activeExpenses.sumOf { it.amount }

            val baselineNet = monthlyIncome - monthlyBaselineExpenses
            val net = baselineNet - plannedTotal
            // Tracked without planned expenses, so comparing it with running shows their
            // cumulative effect.
            runningBaselineOnly += baselineNet
            running += net

            // Flagged only when running is strictly below the buffer; a balance equal to it is not
            // flagged.
            out.add(
                ForesightMonthProjection(
                    ym,
                    label,
                    monthlyIncome,
                    monthlyBaselineExpenses,
                    plannedTotal,
                    net,
                    running,
                    runningBaselineOnly,
                    running < safetyBuffer,
                    activeExpenses,
                )
            )
        }
        return out
    }
}
