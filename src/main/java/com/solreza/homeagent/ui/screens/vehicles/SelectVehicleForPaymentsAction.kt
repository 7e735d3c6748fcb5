/*
 * A no-argument callback that, when invoked, stores its captured vehicle as the one whose payments
 * are shown.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle

internal class SelectVehicleForPaymentsAction(
    private val vehicle: Vehicle,
    private val vehicleForPayments: MutableState<Vehicle?>
) : () -> Unit {
    override fun invoke() {
        vehicleForPayments.value = vehicle
    }
}
