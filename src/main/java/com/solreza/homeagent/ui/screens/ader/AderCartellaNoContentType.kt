package com.solreza.homeagent.ui.screens.ader

// Default content type for list items: none.
public object AderItemDefault5 : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        return null
    }
}
