package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solreza.homeagent.data.model.CartellaAder

class CartellaAderItemContent16(private val items: List<Any?>, private val onNavigateToAder: Function0<Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // Track whether the scope or the index changed so the item can be skipped otherwise
    var dirty = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
    // When the caller left index bits 0x30 unset, the composer decides: 32 changed, 16 unchanged.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The body reruns unless scope and index both read unchanged.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // The item at this index must be a CartellaAder, or the cast throws.
      val ader: CartellaAder = items.get(index) as CartellaAder
      composer.startReplaceGroup(2016527712)
      sourceInformation(composer, "CN(cartella)*345@16252L173:GlobalSearchDialog.kt#r5l3c7")
      SearchCartellaItem(ader, onNavigateToAder, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
      return
    }
    // Skipping keeps this item's previous output in place.
    composer.skipToGroupEnd()
  }
}
