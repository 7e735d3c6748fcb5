/*
 * A key function that ignores its item and always returns null.
 */
package com.solreza.homeagent.ui.screens.vehicles

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
