package com.solreza.homeagent.ui.screens.ader

internal class AderItemKey10(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's key; an out-of-range index throws.
     */
    override operator fun invoke(p1: Int): Any? = key(items[p1])
}
