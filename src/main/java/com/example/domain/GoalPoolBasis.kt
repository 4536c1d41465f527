/*
 * Two goal pool bases, each holding a fixed label string.
 */
package com.example.domain

enum class GoalPoolBasis(val label: String) {
    SAVINGS_POOL("Savings Pool"),
    CASH_ABOVE_BUFFER("Free Cash"),
}
