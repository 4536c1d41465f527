package com.example.ui.screens

/**
 * Returns null for every item, so all items get the same content type.
 */
private object ColumnPickerNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
