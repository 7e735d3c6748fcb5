package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solreza.homeagent.data.model.RataAder

class RataAderItemContent20(private val items: List<Any?>, private val onNavigateToAder: Function0<Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Track whether the scope or the index changed so the item can be skipped otherwise
    var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
    // Caller-supplied index state wins; the composer is asked only when bits 0x30 are zero.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // When neither scope nor index changed and no rerun is forced, the body is skipped.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // Only RataAder values are accepted here; any other type throws.
      val rata: RataAder = items.get(index) as RataAder
      composer.startReplaceGroup(238270477)
      sourceInformation(composer, "CN(rata)*362@17063L161:GlobalSearchDialog.kt#r5l3c7")
      SearchRataItem(rata, onNavigateToAder, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
      return
    }
    // Skipped items keep what they showed last time.
    composer.skipToGroupEnd()
  }
}
