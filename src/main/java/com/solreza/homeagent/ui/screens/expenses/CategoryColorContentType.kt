/*
 * Turns an item-based content-type function into an index-based one by fetching items[index]
 * first.
 */
package com.solreza.homeagent.ui.screens.expenses

private class CategoryColorContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
