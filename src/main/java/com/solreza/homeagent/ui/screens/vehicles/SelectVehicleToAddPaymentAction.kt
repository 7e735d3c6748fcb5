/*
 * A no-argument callback that, when invoked, stores its captured vehicle as the one receiving a
 * new payment.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle

internal class SelectVehicleToAddPaymentAction(
    private val vehicle: Vehicle,
    private val vehicleToAddPayment: MutableState<Vehicle?>
) : () -> Unit {
    override fun invoke() {
        vehicleToAddPayment.value = vehicle
    }
}
