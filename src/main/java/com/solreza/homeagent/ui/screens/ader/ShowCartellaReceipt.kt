/*
 * Opens a cartella's receipt by storing the filename in the shared receipt-to-view state, paired
 * with a title built from the cartella id.
 */
package com.solreza.homeagent.ui.screens.ader

import com.solreza.homeagent.ui.screens.bills.setReceiptToView
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.CartellaAder
import kotlin.Pair

// onViewReceipt: filename -> mostra la ricevuta della cartella.
class ShowCartellaReceipt(
    private val cartella: CartellaAder,
    private val receiptToViewState: MutableState<Pair<String, String>?>
) : (String) -> Unit {
    /**
     * For example, "r.pdf" with cartellaId 42 gives ("r.pdf", "Cartella 42").
     */
    override fun invoke(filename: String) =
        setReceiptToView(receiptToViewState, filename to "Cartella ${cartella.cartellaId}")
}
