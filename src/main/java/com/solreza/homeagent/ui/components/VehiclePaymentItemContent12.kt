package com.solreza.homeagent.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solreza.homeagent.data.model.VehiclePayment

class VehiclePaymentItemContent12(private val items: List<Any?>, private val vehicleMap: Map<String, Any?>, private val onNavigateToVehicles: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if this index holds anything but a VehiclePayment.
        val payment = items[index] as VehiclePayment
        // A missing or null name falls back to the raw vehicleId.
        val vehicleName = vehicleMap[payment.vehicleId] as String?
        SearchVehiclePaymentItem(payment, vehicleName ?: payment.vehicleId, onNavigateToVehicles)
    }
}
