package com.solreza.homeagent.ui.screens.vehicles

/** Funzione che restituisce sempre null per qualsiasi elemento. */
object VehiclesItemsNullKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every element gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
