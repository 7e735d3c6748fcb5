package com.solreza.homeagent.ui.screens.ader

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.RataAder

// onClick: fissa quale rata sta per ricevere la ricevuta.
class SelectRataForReceipt(
    private val rata: RataAder,
    private val rataToUploadReceiptState: MutableState<RataAder?>
) : () -> Unit {
    /**
     * The rata is fixed at construction, so every click selects that same instance.
     */
    override fun invoke() = setRataToUploadReceipt(rataToUploadReceiptState, rata)
}
