package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solreza.homeagent.data.model.Vehicle

// Contenuto di una riga veicolo nella lista dei risultati di ricerca
class GlobalSearchDialogVehicleItemContent(
    private val items: List<Any>,
    private val onNavigateToVehicles: () -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the `it` bits (mask 6) empty, compare the scope here and mark it
        // changed (4) or unchanged (2).
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(it)) 4 else 2)
        }
        // The same check for `index` under mask 48 marks it 32 if changed or 16 if unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the bits under 0x93 equal 146, which includes the
        // unchanged markers 2 and 16.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if the item at this index is not a Vehicle, so this content must only be used
            // for indices holding vehicles.
            val vehicle = items.get(index) as Vehicle
            // Must stay paired with endReplaceGroup below, or the composition groups become
            // unbalanced.
            composer.startReplaceGroup(362010533)
            sourceInformation(
                composer,
                "CN(vehicle)*309@14408L174:GlobalSearchDialog.kt#r5l3c7"
            )
            SearchVehicleItem(
                vehicle,
                onNavigateToVehicles,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
