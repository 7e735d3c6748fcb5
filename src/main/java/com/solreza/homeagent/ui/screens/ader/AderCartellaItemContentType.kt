/*
 * Adapts an item-level content-type function to an index lookup by applying it to items[index].
 */
package com.solreza.homeagent.ui.screens.ader

internal class AderCartellaItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
