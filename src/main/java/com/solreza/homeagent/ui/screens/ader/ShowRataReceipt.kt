/*
 * Opens a rata's receipt by storing the filename in the shared receipt-to-view state, paired with
 * a title giving the installment number, the total count and the amount.
 */
package com.solreza.homeagent.ui.screens.ader

import com.solreza.homeagent.ui.screens.bills.setReceiptToView
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.RataAder
import com.solreza.homeagent.util.FileUtils
import kotlin.Pair

// onViewReceipt: filename -> mostra la ricevuta della rata.
class ShowRataReceipt(
    private val rata: RataAder,
    private val receiptToViewState: MutableState<Pair<String, String>?>
) : (String) -> Unit {
    /**
     * For installment 3 of 12, the title reads "Rata 3/12 (", then the amount from formatEuro,
     * then ")".
     */
    override fun invoke(filename: String) =
        setReceiptToView(
            receiptToViewState,
            filename to "Rata ${rata.numeroRata}/${rata.totaleRate} (${FileUtils.formatEuro(rata.importo)})"
        )
}
