/*
 * Looks up the content type of the expense list item at an index.
 */
package com.solreza.homeagent.ui.screens.expenses

class ExpenseListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }

}
