package com.solreza.homeagent.ui.components

object GlobalSearchDialogNoContentType : Function1<Any?, Nothing?> {
    /**
     * Always null, so no item gets an explicit content type from this function.
     */
    override fun invoke(item: Any?): Nothing? = null
}
