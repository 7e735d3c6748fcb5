package com.solreza.homeagent.ui.components

class GlobalSearchDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Looks the item up by position and passes it to `contentType`. An index outside `items`
     * throws.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
