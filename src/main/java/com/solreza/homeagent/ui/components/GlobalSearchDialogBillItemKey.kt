/*
 * Maps a list index to the key function's result for the item at that index.
 */
package com.solreza.homeagent.ui.components

class GlobalSearchDialogBillItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override operator fun invoke(i: Int): Any? {
    return key(items.get(i))
  }
}
