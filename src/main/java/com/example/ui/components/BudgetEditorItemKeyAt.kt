package com.example.ui.components

internal class BudgetEditorItemKeyAt(
    private val itemKey: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return itemKey(items[index])
    }
}
