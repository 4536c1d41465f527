/*
 * Chains onto a previous alert comparator and, only when that reports a tie, orders the alerts by
 * className instead.
 */
package com.example.ui

import com.example.domain.BudgetWatchAlert

internal class WatchAlertClassNameComparator(private val previous: Comparator<BudgetWatchAlert>) : Comparator<BudgetWatchAlert>
{
    override fun compare(a: BudgetWatchAlert, b: BudgetWatchAlert): Int {
            val previousCompare = previous.compare(a, b)
            return if (previousCompare != 0) previousCompare else compareValues(
                a.className,
                b.className
            )
    }
}
