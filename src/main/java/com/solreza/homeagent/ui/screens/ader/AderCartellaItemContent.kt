/*
 * Turns one index of a lazy list into a card for that paid cartella, giving it upload and view
 * actions built from the item and the two shared states the owner holds.
 */
package com.solreza.homeagent.ui.screens.ader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solreza.homeagent.data.model.CartellaAder

// Item content for the list of paid cartelle
class AderCartellaItemContent(
    private val items: List<CartellaAder>,
    private val cartellaToUploadReceipt: MutableState<CartellaAder?>,
    private val receiptToView: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val ader = items[index]

        // Keyed on the item, so the action is rebuilt only when the item changes, not on each
        // recomposition.
        val onUploadReceipt = remember(ader) {
            AderCartellaUploadAction(ader, cartellaToUploadReceipt)
        }
        val onViewReceipt = remember(ader) {
            AderReceiptViewAction(ader, receiptToView)
        }

        CartellaSaldataCard(
            cartella = ader,
            onUploadReceipt = onUploadReceipt,
            onViewReceipt = onViewReceipt,
        )
    }
}
