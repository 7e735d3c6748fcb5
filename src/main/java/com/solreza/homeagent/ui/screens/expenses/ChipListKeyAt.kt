/*
 * Turns an index into the key computed for the item at that index.
 */
package com.solreza.homeagent.ui.screens.expenses

class ChipListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }

}
