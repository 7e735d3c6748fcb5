package com.solreza.homeagent.ui.components

/**
 * Always null, whatever item it is given, so no item gets its own content type.
 */
object DefaultItemLookup13 : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
