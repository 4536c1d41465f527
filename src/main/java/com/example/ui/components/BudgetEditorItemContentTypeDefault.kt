package com.example.ui.components

/**
 * Content-type selector that returns null for every item, whatever its value.
 */
internal data object BudgetEditorItemContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
