/*
 * Holds parsed CSV rows together with a label naming the detected dialect.
 */
package com.example.domain

data class ParsedCsvResult(
    val dialectLabel: String,
    val rows: List<ParsedCsvRow>
)
