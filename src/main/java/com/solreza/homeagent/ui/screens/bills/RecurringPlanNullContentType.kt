/*
 * Content-type function that returns null for every item it gets.
 */
package com.solreza.homeagent.ui.screens.bills

private object RecurringPlanNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
