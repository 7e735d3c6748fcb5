/*
 * A no-argument callback that, when invoked, stores its captured vehicle in the shared
 * delete-selection state.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle

internal class SelectVehicleToDeleteAction(
    private val vehicle: Vehicle,
    private val vehicleToDelete: MutableState<Vehicle?>
) : () -> Unit {
    override fun invoke() {
        vehicleToDelete.value = vehicle
    }
}
