/*
 * A no-argument callback that, when invoked, stores its captured payment in the shared
 * delete-selection state.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.VehiclePayment

internal class SelectPaymentToDeleteAction(
    private val p: VehiclePayment,
    private val paymentToDelete: MutableState<VehiclePayment?>
) : () -> Unit {
    override fun invoke() {
        paymentToDelete.value = p
    }
}
