/*
 * Click action that stores its bill in billToUploadReceipt, marking it as the bill a receipt
 * upload is for.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Bill

internal class SetBillToUploadReceiptAction(
    private val bill: Bill,
    private val billToUploadReceipt: MutableState<Bill?>,
) : () -> Unit {
    override fun invoke() = setBillToUploadReceipt(billToUploadReceipt, bill)
}
