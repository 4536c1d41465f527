package com.example.ui

/**
 * Orders map entries by String key; other elements throw ClassCastException.
 */
internal class TrendPointsKeyComparator<T> : Comparator<Any?>
{
    override fun compare(a: Any?, b: Any?): Int{
            return compareValues(
                (a as Map.Entry<*, *>).key as String,
                (b as Map.Entry<*, *>).key as String
            )
    }
}
