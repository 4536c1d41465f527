package com.example.ui

import com.example.domain.CategorySpendSlice

/**
 * Orders CategorySpendSlice items by category title; other types throw on cast.
 */
internal class CategorySpendTitleComparator<T> : Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int{
            return compareValues(
                (a as CategorySpendSlice).category.title,
                (b as CategorySpendSlice).category.title
            )
    }
}
