/*
 * Stores a filename with a title chosen by the caller, whereas the cartella and rata variants
 * build the title themselves.
 */
package com.solreza.homeagent.ui.screens.ader

import com.solreza.homeagent.ui.screens.bills.setReceiptToView
import androidx.compose.runtime.MutableState
import kotlin.Pair

// onViewReceipt: filename + titolo libero.
class ShowReceiptWithTitle(
    private val receiptToViewState: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(filename: String, title: String) =
        setReceiptToView(receiptToViewState, filename to title)
}
