/*
 * Looks up the key of the expense list item at an index.
 */
package com.solreza.homeagent.ui.screens.expenses

class ExpenseListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }

}
