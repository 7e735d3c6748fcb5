/*
 * Key function that ignores its item and always returns null.
 */
package com.solreza.homeagent.ui.screens.expenses

object ExpenseListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
