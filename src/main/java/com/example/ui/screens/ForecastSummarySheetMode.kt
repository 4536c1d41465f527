package com.example.ui.screens

/**
 * Exactly one mode applies at a time; each names one forecast figure.
 */
private enum class ForecastSummarySheetMode {
    PLANNED_IN,
    PLANNED_OUT,
    NET_PROFIT
}
