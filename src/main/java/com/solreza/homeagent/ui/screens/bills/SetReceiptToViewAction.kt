/*
 * Callback that takes a receipt filename and stores it in receiptToView, paired with a label made
 * of the bill's provider and its euro-formatted amount in parentheses.
 */
package com.solreza.homeagent.ui.screens.bills

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.util.FileUtils

internal class SetReceiptToViewAction(
    private val bill: Bill,
    private val receiptToView: MutableState<Pair<String, String>?>,
) : (String) -> Unit {
    override fun invoke(filename: String) = setReceiptToView(
        receiptToView,
        filename to "${bill.provider} (${FileUtils.formatEuro(bill.amount)})"
    )
}
