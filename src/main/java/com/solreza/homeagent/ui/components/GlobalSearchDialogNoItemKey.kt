package com.solreza.homeagent.ui.components

object GlobalSearchDialogNoItemKey : Function1<Any?, Nothing?> {
    /**
     * Always null, so no item gets an explicit key from this function.
     */
    override fun invoke(item: Any?): Nothing? = null
}
