/*
 * Period filter choices, each paired with the label text it carries.
 */
package com.example.domain

enum class TransactionPeriodFilterType(val label: String) {
    ALL("All"),
    WEEK("Week"),
    MONTH("Month"),
    QUARTER("Quarter"),
    YTD("YTD"),
    YEAR("Year"),
    CUSTOM("Custom"),
}
