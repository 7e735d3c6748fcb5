/*
 * Sends a vehicle's new odometer value by id through the sync engine, then resets the UI state
 * that tracks the pending update.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.sync.SyncEngine

/**
 * Invia al server l'aggiornamento del chilometraggio e resetta lo stato.
 */
suspend fun updateVehicleOdometer(
    engine: SyncEngine,
    serverIp: String,
    serverPort: String,
    v: Vehicle,
    newKm: Int,
    isUpdatingKm: MutableState<Boolean>,
    vehicleToUpdateKm: MutableState<Vehicle?>
) {
    try {
        engine.updateOdometer(serverIp, serverPort, v.id, newKm)
    } finally {
        // This runs in finally, so a failed or cancelled update still clears both states, and the
        // exception still reaches the caller.
        isUpdatingKm.value = false
        vehicleToUpdateKm.value = null
    }
}
