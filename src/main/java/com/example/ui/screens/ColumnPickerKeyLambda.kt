package com.example.ui.screens

private class ColumnPickerKeyLambda<T>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
