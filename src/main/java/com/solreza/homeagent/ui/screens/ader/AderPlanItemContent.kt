package com.solreza.homeagent.ui.screens.ader

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solreza.homeagent.data.model.RataAder

/**
 * One plan of the AdER list: its instalments as a PlanGroupCard, with the handlers for choosing an
 * instalment's receipt, viewing it and opening it outside the app.
 */
internal class AderPlanItemContent(
    private val items: List<String>,
    private val groupedPlans: Map<String, List<RataAder>>,
    private val context: Context,
    private val rataToUploadReceipt: MutableState<RataAder?>,
    private val receiptToView: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val planKey = items[index]
        val planRates = groupedPlans[planKey] ?: emptyList()
        val onSelectReceiptRata = remember { AderPlanToUploadReceipt(rataToUploadReceipt) }
        val onViewReceipt = remember { AderPlanReceiptToView(receiptToView) }
        val onOpenReceipt = remember(context) { AderPlanContextHandler(context) }
        PlanGroupCard(
            planKey = planKey,
            rate = planRates,
            onSelectReceiptRata = onSelectReceiptRata,
            onViewReceipt = onViewReceipt,
            onOpenReceipt = onOpenReceipt
        )
    }
}
