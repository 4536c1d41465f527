package com.example.ui

/**
 * Orders map entries by their String key.
 */
internal class TrendPointsKeyComparator : Comparator<Map.Entry<String, *>>
{
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
            return compareValues(
                a.key,
                b.key
            )
    }
}
