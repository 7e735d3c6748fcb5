/*
 * A no-argument callback that, when invoked, stores its captured vehicle in the shared
 * edit-selection state.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle

internal class SelectVehicleToEditAction(
    private val vehicle: Vehicle,
    private val vehicleToEdit: MutableState<Vehicle?>
) : () -> Unit {
    override fun invoke() {
        vehicleToEdit.value = vehicle
    }
}
