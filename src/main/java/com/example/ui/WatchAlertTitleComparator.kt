package com.example.ui

import com.example.domain.BudgetWatchAlert

/**
 * Orders BudgetWatchAlert items by category title; other types throw on cast.
 */
internal class WatchAlertTitleComparator<T> : Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int{
            return compareValues(
                (a as BudgetWatchAlert).category.title,
                (b as BudgetWatchAlert).category.title
            )
    }
}
