/*
 * Deletes a vehicle by id through the sync engine, then resets the UI state that tracks the
 * pending deletion.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.sync.SyncEngine

/**
 * Elimina un veicolo sul server e resetta lo stato UI.
 */
suspend fun deleteVehicle(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    v: Vehicle,
    isDeletingVehicle: MutableState<Boolean>,
    vehicleToDelete: MutableState<Vehicle?>
) {
    try {
        engine.deleteVehicle(serverIp, serverPort, v.id)
    } finally {
        // This runs in finally, so a failed or cancelled call still clears both states, and the
        // exception still propagates.
        isDeletingVehicle.value = false
        vehicleToDelete.value = null
    }
}
