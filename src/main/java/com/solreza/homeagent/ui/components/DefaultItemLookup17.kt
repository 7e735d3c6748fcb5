package com.solreza.homeagent.ui.components

/**
 * Gives null for any item, so every item has the same content type.
 */
object DefaultItemLookup17 : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
