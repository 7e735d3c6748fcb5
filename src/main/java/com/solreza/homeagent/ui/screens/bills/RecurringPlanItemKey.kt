/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package com.solreza.homeagent.ui.screens.bills

private class RecurringPlanItemKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
