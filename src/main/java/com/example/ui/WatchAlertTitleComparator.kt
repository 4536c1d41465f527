/*
 * Compares two budget watch alerts by their category's title with compareValues, giving ascending
 * title order when used to sort.
 */
package com.example.ui

import com.example.domain.BudgetWatchAlert

/**
 * Orders BudgetWatchAlert items by category title.
 */
internal class WatchAlertTitleComparator : Comparator<BudgetWatchAlert>
{
    override fun compare(a: BudgetWatchAlert, b: BudgetWatchAlert): Int {
            return compareValues(
                a.category.title,
                b.category.title
            )
    }
}
