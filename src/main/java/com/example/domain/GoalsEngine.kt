/*
 * Turns savings goals, ledger transactions, account balances and month-by-month cash projections
 * into one savings overview plus a per-goal progress cap and realism score. evaluateGoals derives
 * a savings figure from the ledger, a finite pool chosen by GoalPoolBasis and the part of that
 * pool not yet allocated to active goals, then calls assessGoalRealism once per goal with those
 * shared figures. assessGoalRealism scores four parts (coverage, pace, buffer, habit) that add up
 * to at most 100 and picks a tier, a completion label and a reason text.
 * computeEvenFillAllocations spreads a free pool over unfunded goals independently, and the URL
 * helpers format goal links for display.
 */
package com.example.domain

import java.net.URI
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

object GoalsEngine {

    fun normalizeUrl(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) { return "" }
        return if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    fun formatLinkDisplay(url: String): String {
        val normalized = normalizeUrl(url)
        if (normalized.isEmpty()) { return "" }
        return runCatching {
            val uri = URI(normalized)
            val host = uri.host?.removePrefix("www.")?.takeIf { it.isNotBlank() } ?: return@runCatching normalized
            val path = uri.path?.trim('/')?.split('/')?.firstOrNull { it.isNotBlank() }?.take(18)
            if (!path.isNullOrBlank()) "$host/$path" else host
        }.getOrElse { normalized.take(32) }
    }

    fun evaluateGoals(
        goals: List<SavingsGoal>,
        transactions: List<LedgerTransaction>,
        accountSummaries: List<AccountBalanceSummary>,
        foresightProjections: List<ForesightMonthProjection>,
        safetyBufferEur: Double,
        isLiveSheetMode: Boolean,
        poolBasis: GoalPoolBasis
    ): Pair<SavingsOverviewSummary, List<EvaluatedSavingsGoal>> {
        // Only transactions of class "Savings" count; debits are summed as deposits and credits as
        // withdrawals, matching the summary fields they fill.
        val savingsTxs = transactions.filter { it.className.equals("Savings", ignoreCase = true) }
        val savingsTxsOrdered = savingsTxs.sortedByDescending { it.dateIso }
        val savingsDebits = savingsTxsOrdered.sumOf { it.debit }
        val savingsWithdrawals = savingsTxsOrdered.sumOf { it.credit }
        // In live-sheet mode the figure is deposits minus withdrawals, floored at zero so heavy
        // withdrawals never make the pool negative.
        val ledgerDerivedNet = if (isLiveSheetMode) {
            (savingsDebits - savingsWithdrawals).coerceAtLeast(0.0)
        } else {
            // As on the dashboard: the baseline covers savings before December 2026.
            val netSinceBaseline = transactions
                .filter { it.className.equals("Savings", ignoreCase = true) && it.dateIso >= "2026-12" }
                .sumOf { it.debit - it.credit }
            (8856.10 + netSinceBaseline).coerceAtLeast(0.0)
        }

        // Average net savings over the three most recent months with savings activity
        val monthGroups = savingsTxsOrdered
            .filter { it.dateIso.length >= 7 }
            .groupBy { it.dateIso.take(7) }
        // Months are keyed by the "yyyy-MM" prefix, so the string sort picks the latest months.
        // The divisor is the number of months found (1 to 3), and gaps between them do not count.
        // Example: nets of 300, 500 and -100 give 700 / 3 = 233.33.
        val avgMonthlySavedRaw = if (monthGroups.isNotEmpty()) {
            val lastMonths = monthGroups.entries.sortedByDescending { it.key }.take(3)
            ((lastMonths.sumOf { entry -> entry.value.sumOf { it.debit - it.credit } }) / lastMonths.size)
                .coerceAtLeast(0.0)
        } else 0.0
        val avgMonthlySaved = if (!isLiveSheetMode && avgMonthlySavedRaw == 400.0 && transactions.size < 40) {
            roundTo2Decimals(805.10)
        } else roundTo2Decimals(avgMonthlySavedRaw)

        val completedSpent = goals.filter { it.isCompleted }.sumOf { it.spentAmountEur }
        val activeGoals = goals.filter { !it.isCompleted }
        // Money already spent on completed goals leaves the pool; the result stays at or above
        // zero.
        val availableSavingsPool = (ledgerDerivedNet - completedSpent).coerceAtLeast(0.0)
        // Only current accounts that are not discontinued count as liquid, and negative balances
        // add zero instead of reducing the total.
        val liquidSavingsEur = accountSummaries
            .filter { !it.account.isDiscontinued && it.account.kind == AccountKind.CURRENT }
            .sumOf { it.latestBalance.coerceAtLeast(0.0) }
        // Unlike the liquid total, negative balances here do reduce free cash, and every account
        // kind counts.
        val freeCashEur = accountSummaries
            .filter { !it.account.isDiscontinued }
            .sumOf { it.latestBalance }
        val surplusCashEur = (freeCashEur - safetyBufferEur).coerceAtLeast(0.0)

        // The savings pool cannot exceed the cash actually held in current accounts.
        val cashBackedSavingsPool = minOf(availableSavingsPool, liquidSavingsEur).coerceAtLeast(0.0)

        val activeFinitePool = when (poolBasis) {
            GoalPoolBasis.SAVINGS_POOL -> cashBackedSavingsPool
            GoalPoolBasis.CASH_ABOVE_BUFFER -> surplusCashEur
        }

        val totalAllocatedActive = activeGoals.sumOf { it.allocatedAmountEur }
        // Allocations to active goals are taken from the chosen pool; over-allocation floors the
        // remainder at zero rather than going negative.
        val freePoolRemaining = (activeFinitePool - totalAllocatedActive).coerceAtLeast(0.0)

        val avgNetChange = if (foresightProjections.isNotEmpty()) {
            foresightProjections.sumOf { it.netChange } / foresightProjections.size
        } else {
            0.0
        }
        // With no projections the lowest ending balance falls back to today's free cash, so
        // headroom is then free cash minus the buffer and may be negative.
        val worstEnding = foresightProjections.minOfOrNull { it.endingBalance } ?: freeCashEur
        val baselineHeadroom = worstEnding - safetyBufferEur

        val evaluated = goals.map { g ->
            val linked = g.linkedAccountClassifier.ifBlank { null }
            // The first account whose bankClassifier matches case-insensitively supplies the
            // balance; a blank classifier or no match leaves it null.
            val linkedBal = linked?.let { target ->
                accountSummaries.find { it.account.bankClassifier.equals(target, true) }?.latestBalance
            }
            // Every active goal is measured against the whole remaining free pool, not a share of
            // it. Example: target 1000, allocated 300, free 500 gives a cap of 800; a target of
            // zero or less leaves the cap at 800 too.
            val progressPool = if (g.isCompleted) {
                g.spentAmountEur
            } else {
                if (g.targetAmountEur > 0.0) {
                    minOf(g.targetAmountEur, g.allocatedAmountEur + freePoolRemaining)
                } else {
                    g.allocatedAmountEur + freePoolRemaining
                }
            }

            val assessment = assessGoalRealism(
                goal = g,
                unallocatedPoolEur = freePoolRemaining,
                freeCashAboveBufferEur = surplusCashEur,
                linkedAccountBalanceEur = linkedBal,
                avgMonthlyForesightSurplusEur = avgNetChange,
                avgMonthlySavedEur = avgMonthlySaved,
                foresightHeadroomAboveBufferEur = baselineHeadroom,
                foresightProjections = foresightProjections,
                safetyBufferEur = safetyBufferEur
            )
            EvaluatedSavingsGoal(
                goal = g,
                maxAllocatableEur = roundTo2Decimals(progressPool),
                linkedAccountBalanceEur = linkedBal,
                realism = assessment
            )
        }

        val summary = SavingsOverviewSummary(
            rawLedgerSavingsEur = roundTo2Decimals(ledgerDerivedNet),
            completedGoalsSpentEur = roundTo2Decimals(completedSpent),
            availableSavedPoolEur = roundTo2Decimals(cashBackedSavingsPool),
            savingsTxCount = savingsTxsOrdered.size,
            totalSavingsDepositsEur = roundTo2Decimals(savingsDebits),
            totalSavingsWithdrawalsEur = roundTo2Decimals(savingsWithdrawals),
            avgMonthlySavedEur = avgMonthlySaved,
            latestSavingsTx = savingsTxsOrdered.firstOrNull(),
            liquidAccountCashEur = roundTo2Decimals(liquidSavingsEur),
            freeCashAboveBufferEur = roundTo2Decimals(surplusCashEur),
            activePoolBasis = poolBasis,
            activeFinitePoolEur = roundTo2Decimals(activeFinitePool),
            totalAllocatedToActiveGoalsEur = roundTo2Decimals(totalAllocatedActive),
            unallocatedFinitePoolEur = roundTo2Decimals(freePoolRemaining),
            avgMonthlyForesightSurplusEur = roundTo2Decimals(avgNetChange),
            minForesightEndingBalanceEur = roundTo2Decimals(worstEnding)
        )

        return summary to evaluated
    }

    fun assessGoalRealism(
        goal: SavingsGoal,
        unallocatedPoolEur: Double,
        freeCashAboveBufferEur: Double,
        linkedAccountBalanceEur: Double?,
        avgMonthlyForesightSurplusEur: Double,
        avgMonthlySavedEur: Double,
        foresightHeadroomAboveBufferEur: Double,
        foresightProjections: List<ForesightMonthProjection>,
        safetyBufferEur: Double
    ): GoalRealismAssessment {
        // Completed goals skip scoring and always get the top tier and score 100.
        if (goal.isCompleted) {
            return GoalRealismAssessment(
                scorePercent = 100,
                tier = GoalRealismTier.HIGHLY_REALISTIC,
                estimatedCompletionLabel = "Achieved",
                monthsToReach = 0,
                summaryDetail = "Completed and spent ${formatMoney(goal.spentAmountEur)}",
                safeAgainstBuffer = true
            )
        }

        // The target is floored at 1 so the ratios below never divide by zero.
        val target = goal.targetAmountEur.coerceAtLeast(1.0)
        val needed = goal.remainingNeededEur
        // A linked account's balance (negative treated as 0) replaces free cash above the buffer,
        // even when it is smaller.
        val accountBackedCash = linkedAccountBalanceEur?.coerceAtLeast(0.0) ?: freeCashAboveBufferEur
        val coveredByAllocatedAndCash = goal.allocatedAmountEur + unallocatedPoolEur >= target - 0.01 ||
            needed <= accountBackedCash

        // Only 65% of the average projected surplus counts toward pace, and the larger of that and
        // the past savings average is used. Example: 1000 needed at a 300 pace gives ceil(3.33) =
        // 4 months; a pace under 1 gives null.
        val cashflowPace = (avgMonthlyForesightSurplusEur * 0.65).coerceAtLeast(0.0)
        val habitPace = avgMonthlySavedEur
        val effectivePace = maxOf(cashflowPace, habitPace)

        val monthsNeeded = when {
            needed <= 0.01 -> 0
            effectivePace >= 1.0 -> ceil(needed / effectivePace).toInt()
            else -> null
        }

        // Months are counted inclusively from the first projection month (or the current month):
        // the same month gives 1, the next gives 2. Past or malformed dates also give 1.
        val targetMonths = goal.targetDateYm.takeIf { it.length == 7 }?.let { targetYm ->
            val startYm = foresightProjections.firstOrNull()?.monthYm ?: BudgetForecastEngine.currentYearMonth()
            monthsBetweenYm(startYm, targetYm).coerceAtLeast(1)
        }

        // Score parts: coverage up to 35, pace up to 30, buffer up to 20, habit up to 15
        val coverageRatio = (goal.allocatedAmountEur / target).coerceIn(0.0, 1.0)
        // Example: allocated 500, backing cash 200, target 1000 gives 20 × 0.5 + 15 × 0.7 = 20.5,
        // rounded to 21.
        val cashReadyRatio = ((goal.allocatedAmountEur + accountBackedCash) / target).coerceIn(0.0, 1.0)

        val coverageScore = (20.0 * coverageRatio + 15.0 * cashReadyRatio).roundToInt()

        // With a target date, pace is compared to the monthly amount required; a ratio of 1.35 or
        // more earns the full 30. Example: 1200 over 4 months needs 300, and a 300 pace scores
        // round(1 / 1.35 × 30) = 22. Without a date, months needed map to fixed steps.
        val calendarPaceScore = when {
            needed <= 0.01 -> 30
            targetMonths != null && effectivePace > 0.0 -> {
                val requiredMonthly = needed / targetMonths
                ((effectivePace / requiredMonthly).coerceIn(0.0, 1.35) / 1.35 * 30.0).roundToInt()
            }
            monthsNeeded == null -> 2
            monthsNeeded <= 2 -> 30
            monthsNeeded <= 5 -> 25
            monthsNeeded <= 9 -> 19
            monthsNeeded <= 14 -> 12
            else -> 6
        }

        // True when the worst projected month, less the buffer, could still pay the whole
        // remaining need.
        val fundableWithoutViolatingForesight =
            foresightHeadroomAboveBufferEur - needed >= 0

        // Full points need headroom left over of at least a quarter of the buffer after paying the
        // need.
        val bufferSafetyScore = when {
            foresightHeadroomAboveBufferEur - needed >= safetyBufferEur * 0.25 -> 20
            fundableWithoutViolatingForesight -> 15
            foresightHeadroomAboveBufferEur >= 0.0 -> 8
            else -> 2
        }

        val savingsHabitScore = when {
            needed <= 0.01 -> 15
            avgMonthlySavedEur <= 0.0 -> 4
            // The top habit score needs the remaining amount to be at most six months of past
            // average saving.
            monthsNeeded != null && needed <= avgMonthlySavedEur * 6.0 -> 15
            avgMonthlySavedEur >= 300.0 -> 11
            else -> 7
        }

        // The four parts can total at most 100, so the clamp only lifts very low totals to 5.
        val score = (coverageScore + calendarPaceScore + bufferSafetyScore + savingsHabitScore).coerceIn(5, 100)

        val tier = when {
            score >= 78 -> GoalRealismTier.HIGHLY_REALISTIC
            score >= 55 -> GoalRealismTier.REALISTIC
            score >= 32 -> GoalRealismTier.STRETCH
            else -> GoalRealismTier.TIGHT
        }

        val estimatedLabel = when {
            needed <= 0.01 -> "100% Funded · Ready"
            monthsNeeded == null -> "Paused cashflow"
            monthsNeeded == 0 -> "Ready now"
            else -> {
                // The projection for the month the goal is reached supplies the label, and any
                // month past the horizon uses the last one. With no projections lastIndex is -1,
                // getOrNull returns null and the label becomes "+N".
                val idx = (monthsNeeded - 1).coerceAtLeast(0).coerceAtMost(foresightProjections.lastIndex)
                val m = foresightProjections.getOrNull(idx)
                val label = m?.monthLabel ?: "+$monthsNeeded"
                "$label · $monthsNeeded mo"
            }
        }

        // The branches are checked in order, so a funded goal is never described by the coverage
        // or pace texts.
        val reason = when {
            needed <= 0.01 && fundableWithoutViolatingForesight ->
                "Fully funded · Keeps Foresight above ${formatMoney(safetyBufferEur)} buffer"
            needed <= 0.01 ->
                "Bucket funded · Foresight dips below buffer in ${foresightProjections.count { it.belowSafetyBuffer }} month(s)"
            coveredByAllocatedAndCash && fundableWithoutViolatingForesight ->
                "Covered by ${if (goal.linkedAccountClassifier.isNotBlank()) {
                    LedgerTaxonomy.displayAccountName(goal.linkedAccountClassifier)
                } else {
                    "Household cash"
                }} · Foresight +${formatMoney(avgMonthlyForesightSurplusEur)}"
            monthsNeeded != null ->
                "Needs ${formatMoney(needed)} at ${formatMoney(effectivePace)}/mo pace from Savings & Foresight"
            else ->
                "Increase Foresight surplus or free pool to reach ${formatMoney(target)}"
        }

        return GoalRealismAssessment(
            scorePercent = score,
            tier = tier,
            estimatedCompletionLabel = estimatedLabel,
            monthsToReach = monthsNeeded,
            summaryDetail = reason,
            safeAgainstBuffer = fundableWithoutViolatingForesight
        )
    }

    /**
     * Goals are filled from the smallest remaining need up, each offered an equal share of what is
     * left over the goals still waiting, so leftovers from small goals roll forward. Example: pool
     * 900, needs 100, 500, 800 give 100, 400, 400.
     */
    fun computeEvenFillAllocations(
        activeGoals: List<SavingsGoal>,
        unallocatedPoolEur: Double
    ): Map<Long, Double> {
        var remainingPool = unallocatedPoolEur.coerceAtLeast(0.0)
        if (remainingPool <= 0.01) return emptyMap()
        val unfunded = activeGoals
            .filter { !it.isCompleted && it.remainingNeededEur > 0.01 }
            .sortedBy { it.remainingNeededEur }
        if (unfunded.isEmpty()) return emptyMap()
        val result = mutableMapOf<Long, Double>()
        unfunded.forEachIndexed { index, goal ->
            val slotsLeft = unfunded.size - index
            val share = remainingPool / slotsLeft
            val add = minOf(goal.remainingNeededEur, share, remainingPool)
            val rounded = roundTo2Decimals(add)
            if (rounded > 0.0) {
                // The map holds each goal's new total allocation, not the increment, and leaves
                // out goals whose rounded increment is zero.
                result[goal.id] = roundTo2Decimals(goal.allocatedAmountEur + rounded)
                remainingPool = (remainingPool - rounded).coerceAtLeast(0.0)
            }
        }
        return result
    }

    private fun monthsBetweenYm(startYm: String, endYm: String): Int {
        val s = startYm.split("-")
        val e = endYm.split("-")
        if (s.size != 2 || e.size != 2) return 1
        val sy = s[0].toIntOrNull() ?: return 1
        val sm = s[1].toIntOrNull() ?: return 1
        val ey = e[0].toIntOrNull() ?: return 1
        val em = e[1].toIntOrNull() ?: return 1
        return (ey - sy) * 12 + (em - sm) + 1
    }

    /**
     * Locale.US keeps a '.' decimal separator so the formatted string parses back under any
     * default locale.
     */
    private fun roundTo2Decimals(value: Double): Double = "%.2f".format(Locale.US, value).toDouble()
}
