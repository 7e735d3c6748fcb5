package com.solreza.homeagent.ui.screens.vehicles

/** Tipo contenuto per indice: applica la funzione all'elemento in quella posizione. */
class VehiclesItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    /**
     * A non-Number argument fails the cast, and an index outside items throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
