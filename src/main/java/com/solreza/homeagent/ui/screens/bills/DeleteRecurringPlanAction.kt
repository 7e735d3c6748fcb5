/*
 * Click callback that only puts its plan into planToDelete, which deleteRecurringPlanSync later
 * clears; nothing is deleted here.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.RecurringPayment

internal class DeleteRecurringPlanAction(
    private val plan: RecurringPayment,
    private val planToDelete: MutableState<RecurringPayment?>
) : () -> Unit {
    override fun invoke() {
        planToDelete.value = plan
    }
}
