/*
 * Click action that marks its bill as the one awaiting deletion by storing it in billToDelete.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Bill

internal class SetBillToDeleteAction(
    private val bill: Bill,
    private val billToDelete: MutableState<Bill?>,
) : () -> Unit {
    override fun invoke() = setBillToDelete(billToDelete, bill)
}
