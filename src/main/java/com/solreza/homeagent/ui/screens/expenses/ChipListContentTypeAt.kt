/*
 * Turns an index into the content type of the item at that index.
 */
package com.solreza.homeagent.ui.screens.expenses

class ChipListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }

}
