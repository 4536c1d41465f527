/*
 * Maps a list index to its item's content type via the given selector.
 */
package com.example.ui.components

internal class BudgetEditorItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
