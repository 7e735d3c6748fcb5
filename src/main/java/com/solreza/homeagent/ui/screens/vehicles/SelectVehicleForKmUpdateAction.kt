/*
 * A no-argument callback that, when invoked, stores its captured vehicle as the one chosen for a
 * km update.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle

internal class SelectVehicleForKmUpdateAction(
    private val vehicle: Vehicle,
    private val vehicleToUpdateKm: MutableState<Vehicle?>
) : () -> Unit {
    override fun invoke() {
        vehicleToUpdateKm.value = vehicle
    }
}
