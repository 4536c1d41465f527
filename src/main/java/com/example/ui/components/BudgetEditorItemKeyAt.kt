/*
 * Maps a list index to its item's key using the supplied key function.
 */
package com.example.ui.components

internal class BudgetEditorItemKeyAt<T>(
    private val itemKey: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return itemKey(items[index])
    }
}
