/*
 * Click action that calls onDismiss first and then onNavigateToExpenses, every time it is invoked.
 */
package com.solreza.homeagent.ui.components

internal class DismissAndNavigateToExpenses(private val onDismiss: () -> Unit, private val onNavigateToExpenses: () -> Unit) : Function0<Unit> {
  override operator fun invoke() {
    onDismiss()
    onNavigateToExpenses()
  }
}
