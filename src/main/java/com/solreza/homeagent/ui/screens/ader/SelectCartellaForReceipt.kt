package com.solreza.homeagent.ui.screens.ader

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.CartellaAder

// onClick: fissa quale cartella sta per ricevere la ricevuta.
class SelectCartellaForReceipt(
    private val cartella: CartellaAder,
    private val cartellaToUploadReceiptState: MutableState<CartellaAder?>
) : () -> Unit {
    /**
     * Only the cartella selection state is set here; the rata selection state is left untouched.
     */
    override fun invoke() = setCartellaToUploadReceipt(cartellaToUploadReceiptState, cartella)
}
