/*
 * Turns an item-level key function into an index lookup that keys items[index].
 */
package com.solreza.homeagent.ui.screens.ader

internal class AderRataItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
