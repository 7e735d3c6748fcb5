/*
 * Renders one vehicle row as a VehicleCard whose five callbacks each write that row's vehicle into
 * a separate MutableState, so whoever holds those states learns which vehicle was acted on and for
 * what. The lambdas are remembered per vehicle, so recomposing the same row reuses them.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solreza.homeagent.data.model.Vehicle

class VehicleItemContent(
    private val items: List<Vehicle>,
    private val vehicleToUpdateKm: MutableState<Vehicle?>,
    private val vehicleToEdit: MutableState<Vehicle?>,
    private val vehicleToDelete: MutableState<Vehicle?>,
    private val vehicleForPayments: MutableState<Vehicle?>,
    private val vehicleToAddPayment: MutableState<Vehicle?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val vehicle = items[index]
        // Keying on vehicle rebuilds the callbacks when the item at this index changes, so they
        // don't keep writing an earlier vehicle.
        val onUpdateKm = remember(vehicle) { { vehicleToUpdateKm.value = vehicle } }
        val onEdit = remember(vehicle) { { vehicleToEdit.value = vehicle } }
        val onDelete = remember(vehicle) { { vehicleToDelete.value = vehicle } }
        val onPayments = remember(vehicle) { { vehicleForPayments.value = vehicle } }
        val onAddPayment = remember(vehicle) { { vehicleToAddPayment.value = vehicle } }
        VehicleCard(
            vehicle = vehicle,
            onUpdateKm = onUpdateKm,
            onEdit = onEdit,
            onDelete = onDelete,
            onPayments = onPayments,
            onAddPayment = onAddPayment
        )
    }
}
