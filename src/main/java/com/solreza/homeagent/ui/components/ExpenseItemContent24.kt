package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solreza.homeagent.data.model.ExpenseItem

class ExpenseItemContent24(private val items: List<Any?>, private val onDismiss: Function0<Unit>, private val onNavigateToExpenses: Function0<Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Track whether the scope or the index changed so the item can be skipped otherwise
    var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The item reruns only if its scope or index changed or a rerun is forced.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // The entry at this index must be an ExpenseItem, or the cast throws.
      val expense: ExpenseItem = items.get(index) as ExpenseItem
      composer.startReplaceGroup(1551188806)
      sourceInformation(composer, "CN(exp)*381@17990L154,379@17874L304:GlobalSearchDialog.kt#r5l3c7")
      sourceInformationMarkerStart(composer, 604231239, "CC(remember):GlobalSearchDialog.kt#9igjgp")
      // Remembered click handler, rebuilt only when one of the callbacks changes
      val invalid = composer.changed(onDismiss) or composer.changed(onNavigateToExpenses)
      var onClick = composer.rememberedValue()
      // Builds the handler on first composition, when nothing is stored yet, or when either
      // callback changed, so an outdated pair is not kept.
      if (invalid || onClick === Composer.Empty) {
        onClick = DismissAndNavigateToExpenses(onDismiss, onNavigateToExpenses)
        composer.updateRememberedValue(onClick)
      }
      // The value stored above is a DismissAndNavigateToExpenses, a Function0<Unit>, so the cast
      // succeeds for it.
      @Suppress("UNCHECKED_CAST")
      val onClickAction = onClick as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      SearchExpenseItem(expense, onClickAction, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
      return
    }
    composer.skipToGroupEnd()
  }
}
