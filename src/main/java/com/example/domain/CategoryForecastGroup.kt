/*
 * Groups the forecast rows of several classes under one category and monthYm, together with the
 * euro total and its three-month average.
 */
package com.example.domain

data class CategoryForecastGroup(
    val category: LedgerCategory,
    val monthYm: String,
    val totalEur: Double,
    val threeMonthAvgTotalEur: Double,
    val classes: List<ClassForecastRow>,
)
