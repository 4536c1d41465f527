/*
 * Bundles a column mapping with its matched field names, header row number and detected header
 * columns.
 */
package com.example.domain

data class SheetColumnMatchResult(
    val mapping: SheetColumnMapping,
    val matchedFields: Set<String>,
    val headerRowNumber: Int,
    val detectedColumns: List<SheetHeaderColumn>
)
