/*
 * Maps an index to the key computed for the value at that position.
 */
package com.solreza.homeagent.ui.screens.expenses

class ChipGroupKeyAt(
    private val key: (Any?) -> Any?,
    private val values: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(values[index])
    }

}
