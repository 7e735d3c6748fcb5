package com.solreza.homeagent.ui.screens.ader

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solreza.homeagent.data.model.RataAder

/**
 * Renders one RataRowCard per rata in items. Each row gets its own select, view and open
 * callbacks.
 */
internal class AderItemContent12(
    private val items: List<RataAder>,
    private val context: Context,
    private val rataToUploadReceipt: MutableState<RataAder?>,
    private val receiptToView: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // When bits 1-2 are zero, the composer is asked whether itemsIndexed changed. It records
        // 0b0100 if it changed and 0b0010 if not.
        if (`$changed` and 0b0110 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(itemsIndexed)) 0b0100 else 0b0010)
        }
        // Index uses bits 4-5 the same way: 0b00100000 if changed, 0b00010000 if not.
        if (`$changed` and 0b00110000 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0b00100000 else 0b00010000)
        }
        // Skips only when bits 1, 4 and 7 are set and bit 0 is clear. Any other pattern runs the
        // body.
        if (`$composer`.shouldExecute(`$dirty` and 0b10010011 != 0b10010010, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val r = items[index]
            `$composer`.startReplaceGroup(-1283852841)
            sourceInformation(
                `$composer`,
                "CN(r)*350@16734L27,351@16811L191,354@17051L387,348@16632L836:AderScreen.kt#x7d8ti"
            )

            // Callbacks are remembered per rata so the row receives stable instances.
            sourceInformationMarkerStart(`$composer`, -179959485, "CC(remember):AderScreen.kt#9igjgp")
            // changed compares r by equality. An equal rata keeps its old callback, and a
            // different one rebuilds it bound to the new r.
            val selectChanged = `$composer`.changed(r)
            var selectValue = `$composer`.rememberedValue()
            if (selectChanged || selectValue === Composer.Empty) {
                selectValue = AderRataToUploadReceipt(r, rataToUploadReceipt)
                `$composer`.updateRememberedValue(selectValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelectReceiptRata = selectValue as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, -179956857, "CC(remember):AderScreen.kt#9igjgp")
            // Each remember block checks r separately. This keeps the view callback bound to the
            // current rata even if the select callback is unchanged.
            val viewChanged = `$composer`.changed(r)
            var viewValue = `$composer`.rememberedValue()
            if (viewChanged || viewValue === Composer.Empty) {
                viewValue = AderRataReceiptToView(r, receiptToView)
                `$composer`.updateRememberedValue(viewValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onViewReceiptRata = viewValue as (String) -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, -179948981, "CC(remember):AderScreen.kt#9igjgp")
            // The opener is rebuilt whenever the Context instance differs from the stored one.
            val contextChanged = `$composer`.changedInstance(context)
            var openValue = `$composer`.rememberedValue()
            if (contextChanged || openValue === Composer.Empty) {
                openValue = AderRataContextHandler(context)
                `$composer`.updateRememberedValue(openValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpenReceipt = openValue as (String) -> Unit
            sourceInformationMarkerEnd(`$composer`)

            RataRowCard(
                rata = r,
                onSelectReceiptRata = onSelectReceiptRata,
                onViewReceiptRata = onViewReceiptRata,
                onOpenReceipt = onOpenReceipt,
                `$composer`,
                0
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
