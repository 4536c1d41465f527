package com.example.domain

/** How a forecast value was derived. */
enum class ForecastValueSource(val label: String) {
    /**
     * Each label is short display text used instead of the constant name.
     */
    THREE_MONTH_AVG("3-mo avg"),
    MANUAL("Manual"),
    SUBLIST("Sublist"),
}
