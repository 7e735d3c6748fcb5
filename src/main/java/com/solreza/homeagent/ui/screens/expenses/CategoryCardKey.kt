/*
 * Turns an item-based key function into an index-based one by fetching items[index] and passing it
 * on.
 */
package com.solreza.homeagent.ui.screens.expenses

private class CategoryCardKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
