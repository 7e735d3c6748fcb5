/*
 * Key function that ignores its argument and always returns null.
 */
package com.solreza.homeagent.ui.screens.expenses

object ChipGroupNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
