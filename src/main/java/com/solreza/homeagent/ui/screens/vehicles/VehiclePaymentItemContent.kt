/*
 * Renders one payment row of a lazy list as a full-width card tinted with the theme's
 * surfaceVariant colour, and hands its body to paymentCardContent. The owning vehicle and the
 * three MutableStates for receipt viewing, editing and deletion are passed through unchanged, so
 * the row adds no state of its own.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment

class VehiclePaymentItemContent(
    private val items: List<VehiclePayment>,
    private val vehicle: Vehicle,
    private val receiptToView: MutableState<Pair<String, String>?>,
    private val paymentToEdit: MutableState<VehiclePayment?>,
    private val paymentToDelete: MutableState<VehiclePayment?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val payment = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            paymentCardContent(payment, vehicle, receiptToView, paymentToEdit, paymentToDelete)
        }
    }
}
