/*
 * Publishes the chosen payment's receipt filename paired with a display title built from the
 * vehicle name and payment type.
 */
package com.solreza.homeagent.ui.screens.vehicles

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Vehicle
import com.solreza.homeagent.data.model.VehiclePayment

internal class ViewReceiptAction(
    private val p: VehiclePayment,
    private val v: Vehicle,
    private val receiptToView: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        // With no receipt filename, the elvis return exits and the state is left as it was;
        // vehicle "Car" with type "Fuel" gives the title "Car - Fuel".
        receiptToView.value = (p.receiptFilename ?: return) to "${v.name} - ${p.paymentType}"
    }
}
