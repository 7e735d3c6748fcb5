/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package com.solreza.homeagent.ui.screens.bills

private class RecurringPlanItemContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
