/*
 * Lists the period presets, each with its display label.
 */
package com.example.domain

enum class TimePeriodPreset(val label: String) {
    THIS_MONTH("This Month"),
    LAST_MONTH("Last Month"),
    THIS_YEAR("This Year"),
    ALL_TIME("All"),
    CUSTOM("Custom"),
}
