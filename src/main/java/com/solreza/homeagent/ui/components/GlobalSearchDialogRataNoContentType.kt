/*
 * Content-type function that returns null for every item it receives, whatever its value.
 */
package com.solreza.homeagent.ui.components

object GlobalSearchDialogRataNoContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
