/*
 * Maps an index to the content type of the value at that position.
 */
package com.solreza.homeagent.ui.screens.expenses

class ChipGroupContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val values: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(values[index])
    }

}
