/*
 * Maps a list index to the contentType result for the item at that index; an out-of-range index
 * throws.
 */
package com.solreza.homeagent.ui.components

class GlobalSearchDialogBillItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override operator fun invoke(i: Int): Any? {
    return contentType(items.get(i))
  }
}
