package com.solreza.homeagent.ui.screens.ader

// Default content type for list items: none.
public object AderPlanNoContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
