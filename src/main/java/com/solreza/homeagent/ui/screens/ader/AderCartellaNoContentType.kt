package com.solreza.homeagent.ui.screens.ader

// Default content type for list items: none.
public object AderCartellaNoContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
