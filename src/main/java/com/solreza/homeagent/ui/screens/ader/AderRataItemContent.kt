/*
 * Renders one instalment of a lazy list as a RataRowCard, building its three handlers from the
 * shared receipt states and the context. The two handlers that depend on the instalment are
 * remembered per instalment. The open handler is remembered per context.
 */
package com.solreza.homeagent.ui.screens.ader

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solreza.homeagent.data.model.RataAder

/**
 * One instalment row: a RataRowCard with the handlers for choosing its receipt, viewing it and
 * opening it outside the app.
 */
internal class AderRataItemContent(
    private val items: List<RataAder>,
    private val context: Context,
    private val rataToUploadReceipt: MutableState<RataAder?>,
    private val receiptToView: MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // Keyed on r, so a slot that now shows another instalment gets a handler bound to that
        // instalment rather than a stale one.
        val onSelectReceiptRata = remember(r) { AderRataToUploadReceipt(r, rataToUploadReceipt) }
        val onViewReceiptRata = remember(r) { AderRataReceiptToView(r, receiptToView) }
        // Keyed only on context, because this handler is built without the instalment.
        val onOpenReceipt = remember(context) { AderRataContextHandler(context) }
        RataRowCard(
            rata = r,
            onSelectReceiptRata = onSelectReceiptRata,
            onViewReceiptRata = onViewReceiptRata,
            onOpenReceipt = onOpenReceipt
        )
    }
}
