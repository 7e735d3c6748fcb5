package com.solreza.homeagent.ui.screens.ader

import com.solreza.homeagent.data.model.CartellaAder

// The items have no content type
object AderCartellaContentType : (CartellaAder) -> Any? {
    /**
     * Every item reports the same type, null, so all rows count as one kind.
     */
    override fun invoke(item: CartellaAder): Any? = null
}
