package com.solreza.homeagent.ui.screens.vehicles

/** Chiave per indice: applica la funzione chiave all'elemento in quella posizione. */
class VehiclesItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    /**
     * The argument must be a Number that is a valid index into items, or this throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(i: Int): Any? = key(items[i])
}
