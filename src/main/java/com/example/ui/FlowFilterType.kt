/*
 * Three flow filter choices, each carrying its own label string.
 */
package com.example.ui

enum class FlowFilterType(val label: String) {
    ALL("All"),
    DEBIT("Expenses"),
    CREDIT("Credits")
}
