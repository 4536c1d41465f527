package com.example.ui.screens

import com.example.domain.SheetColumnMapping

/**
 * Values travel as strings; the setter returns the resulting SheetColumnMapping.
 */
private data class ColumnFieldSpec(
    val fieldKey: String,
    val title: String,
    val subtitle: String,
    val isReadOnlyFormula: Boolean = false,
    val getter: (SheetColumnMapping) -> String,
    val setter: (SheetColumnMapping, String) -> SheetColumnMapping
)
