/*
 * Deletes a bill on the server, removes its matching pending-deletion entry, shows a success toast
 * and clears the selected bill, while the deleting flag is reset whatever happens.
 */
package com.solreza.homeagent.ui.screens.bills

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun deleteSelectedBill(
    syncEngine: SyncEngine,
    serverIp: String,
    serverPort: String,
    bill: Bill,
    context: Context,
    dbHelper: AppDatabaseHelper,
    billToDelete: MutableState<Bill?>,
    isDeletingBill: MutableState<Boolean>,
) {
    try {
        // Provider, due date and amount are sent alongside the server id, which can be null.
        val result = syncEngine.deleteBill(serverIp, serverPort, bill.serverId, bill.provider, bill.dueDate, bill.amount)
        if (result.isSuccess) {
            result.getOrThrow()
            // Drop the matching entry from the pending-deletion queue (by server id, or provider and due date)
            val pendingDeleted = dbHelper.getPendingDeletedBills().firstOrNull { item ->
                (bill.serverId != null && item.serverId == bill.serverId) ||
                    (item.provider.equals(bill.provider, ignoreCase = true) && item.dueDate == bill.dueDate)
            }
            if (pendingDeleted != null) dbHelper.removePendingDeletedBill(pendingDeleted.id)
        }
        Toast.makeText(context, "Bolletta eliminata con successo", Toast.LENGTH_SHORT).show()
        // Setting the selected bill back to null marks that no deletion is waiting any more.
        setBillToDelete(billToDelete, null)
    } finally {
        // Kept in finally so the flag returns to false even when deleteBill or the database calls
        // throw; the exception still reaches the caller.
        setIsDeletingBill(isDeletingBill, false)
    }
}
