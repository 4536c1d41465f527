/*
 * Compares two spend slices by the title of their category through compareValues, so sorting with
 * it yields ascending title order.
 */
package com.example.ui

import com.example.domain.CategorySpendSlice

/**
 * Orders CategorySpendSlice items by category title.
 */
internal class CategorySpendTitleComparator : Comparator<CategorySpendSlice>
{
    override fun compare(a: CategorySpendSlice, b: CategorySpendSlice): Int {
            return compareValues(
                a.category.title,
                b.category.title
            )
    }
}
