package com.example.domain

/**
 * Нормализованная колонка заголовка исходной таблицы.
 */
data class SheetHeaderColumn(
    val colLetter: String,   // "B"
    val index: Int,
    val headerName: String,  // "Площадь гексагона"
    val sampleValue: String = ""
)
