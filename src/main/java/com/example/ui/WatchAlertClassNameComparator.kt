package com.example.ui

import com.example.domain.BudgetWatchAlert

internal class WatchAlertClassNameComparator<T>(private val previous: Comparator<Any?>) : Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int{
            val previousCompare = previous.compare(a, b)
            // className only breaks ties; any nonzero result from previous is returned unchanged.
            return if (previousCompare != 0) previousCompare else compareValues(
                (a as BudgetWatchAlert).className,
                (b as BudgetWatchAlert).className
            )
    }
}
