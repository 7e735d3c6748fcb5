package com.solreza.homeagent.ui.screens.ader

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.RataAder

// Callback che imposta la rata per l'upload della ricevuta.
class RataPicked(
    private val rataToUploadReceiptState: MutableState<RataAder?>
) : (RataAder) -> Unit {
    /**
     * Unlike SelectRataForReceipt, the rata is supplied by the caller at invocation time.
     */
    override fun invoke(r: RataAder) = setRataToUploadReceipt(rataToUploadReceiptState, r)
}
