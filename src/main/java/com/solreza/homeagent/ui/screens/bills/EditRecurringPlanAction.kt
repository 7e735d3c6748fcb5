/*
 * Click callback that only stores its plan in planToEdit; nothing is saved or sent to the server
 * here.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.RecurringPayment

internal class EditRecurringPlanAction(
    private val plan: RecurringPayment,
    private val planToEdit: MutableState<RecurringPayment?>
) : () -> Unit {
    override fun invoke() {
        planToEdit.value = plan
    }
}
