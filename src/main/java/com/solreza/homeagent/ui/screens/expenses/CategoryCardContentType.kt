/*
 * Turns an item-based content-type function into the index-based form by fetching items[index]
 * first.
 */
package com.solreza.homeagent.ui.screens.expenses

private class CategoryCardContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
