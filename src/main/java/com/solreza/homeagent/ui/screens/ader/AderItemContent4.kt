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
 * Renders one PlanGroupCard per plan key in items, with the rates grouped under that key.
 */
internal class AderItemContent4(
    private val items: List<String>,
    private val groupedPlans: Map<String, List<RataAder>>,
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
        // When the caller leaves bits 1-2 at zero, the composer is asked whether itemsIndexed
        // changed. It records 0b0100 if it changed and 0b0010 if not.
        if (`$changed` and 0b0110 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(itemsIndexed)) 0b0100 else 0b0010)
        }
        // Index uses the same scheme in bits 4-5: 0b00100000 if changed, 0b00010000 if not.
        if (`$changed` and 0b00110000 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0b00100000 else 0b00010000)
        }
        // Skips only when $dirty masked with 0b10010011 equals 0b10010010. That needs bits 1, 4
        // and 7 set and bit 0 clear. For example, 0b10010010 skips and 0b10100010 runs.
        if (`$composer`.shouldExecute(`$dirty` and 0b10010011 != 0b10010010, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val planKey = items[index]
            `$composer`.startReplaceGroup(-1698357575)
            sourceInformation(
                `$composer`,
                "CN(planKey)*289@13575L32,290@13661L60,291@13774L403,286@13398L813:AderScreen.kt#x7d8ti"
            )
            // A key missing from groupedPlans gives an empty list, so the card still renders with
            // no rates.
            val planRates = groupedPlans[planKey] ?: emptyList()

            // Callbacks are remembered so the card receives stable instances across recompositions.
            sourceInformationMarkerStart(`$composer`, -1855893559, "CC(remember):AderScreen.kt#9igjgp")
            // There is no change check here. The instance built on the first composition is reused
            // while this slot lives.
            var selectValue = `$composer`.rememberedValue()
            if (selectValue === Composer.Empty) {
                selectValue = AderPlanToUploadReceipt(rataToUploadReceipt)
                `$composer`.updateRememberedValue(selectValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelectReceiptRata = selectValue as (RataAder) -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, -1855890779, "CC(remember):AderScreen.kt#9igjgp")
            var viewValue = `$composer`.rememberedValue()
            if (viewValue === Composer.Empty) {
                viewValue = AderPlanReceiptToView(receiptToView)
                `$composer`.updateRememberedValue(viewValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onViewReceipt = viewValue as (String, String) -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, -1855886820, "CC(remember):AderScreen.kt#9igjgp")
            // The opener is rebuilt whenever a different Context instance arrives, so it does not
            // keep a replaced one.
            val contextChanged = `$composer`.changedInstance(context)
            var openValue = `$composer`.rememberedValue()
            if (contextChanged || openValue === Composer.Empty) {
                openValue = AderPlanContextHandler(context)
                `$composer`.updateRememberedValue(openValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpenReceipt = openValue as (String) -> Unit
            sourceInformationMarkerEnd(`$composer`)

            PlanGroupCard(
                planKey = planKey,
                rate = planRates,
                onSelectReceiptRata = onSelectReceiptRata,
                onViewReceipt = onViewReceipt,
                onOpenReceipt = onOpenReceipt,
                `$composer`,
                3456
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
