/*
 * A flow collector that reloads the vehicle list from the local database into Compose state each
 * time the upstream flow emits a Unit signal.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Vehicle
import kotlinx.coroutines.flow.FlowCollector

internal class VehicleReloadCollector(
    private val dbHelper: AppDatabaseHelper,
    private val vehicles: MutableState<List<Vehicle>>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { reloadVehicles(dbHelper, vehicles) }
}
