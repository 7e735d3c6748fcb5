/*
 * Key function that ignores its item and returns null.
 */
package com.solreza.homeagent.ui.screens.expenses

private object CategoryCardNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
