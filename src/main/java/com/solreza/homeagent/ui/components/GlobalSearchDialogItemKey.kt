package com.solreza.homeagent.ui.components

class GlobalSearchDialogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Looks the item up by position and passes it to `key`. An index outside `items` throws.
     */
    override fun invoke(index: Int): Any? = key(items.get(index))
}
