package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solreza.homeagent.data.model.VehiclePayment

class GlobalSearchDialogVehiclePaymentItemContent(private val items: List<VehiclePayment>, private val vehicleMap: Map<String, String>, private val onNavigateToVehicles: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val payment = items[index]
        // A missing name falls back to the raw vehicleId.
        val vehicleName = vehicleMap[payment.vehicleId]
        SearchVehiclePaymentItem(payment, vehicleName ?: payment.vehicleId, onNavigateToVehicles)
    }
}
