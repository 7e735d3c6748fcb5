/*
 * A no-argument callback that, when invoked, stores its captured payment in the shared
 * edit-selection state.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.VehiclePayment

internal class EditPaymentAction(
    private val p: VehiclePayment,
    private val paymentToEdit: MutableState<VehiclePayment?>
) : () -> Unit {
    override fun invoke() {
        paymentToEdit.value = p
    }
}
