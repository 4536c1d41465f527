package com.example.ui.screens

private class ColumnPickerContentTypeLambda<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    /**
     * Looks up the item by index, like the key lambda, then applies contentType.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
