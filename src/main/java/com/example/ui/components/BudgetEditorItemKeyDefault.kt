package com.example.ui.components

/**
 * Key selector that returns null for every item, whatever its value.
 */
internal data object BudgetEditorItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
