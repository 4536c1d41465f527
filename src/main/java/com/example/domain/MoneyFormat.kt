/*
 * Formats a Double as a euro string with US digit grouping and two decimals.
 */
package com.example.domain

import java.util.Locale
import kotlin.math.abs

fun formatMoney(amount: Double, includeSign: Boolean = false): String {
    val absVal = abs(amount)
    val formatted = String.format(Locale.US, "%,.2f", absVal)
    // -1234.5 gives -€1,234.50, and zero never gets a sign.
    return when {
        amount < 0 -> "-€$formatted"
        includeSign && amount > 0 -> "+€$formatted"
        else -> "€$formatted"
    }
}
