/*
 * Pushes expenses to Money Lover through the server and reports the result with short toasts
 * rather than screen state. The reachability check chooses between an error toast and the sync,
 * and the busy flag is cleared after either branch.
 */
package com.solreza.homeagent.ui.screens.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun syncMoneyLoverExpenses(
    syncEngine: SyncEngine,
    context: Context,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    isSyncingMl: MutableState<Boolean>
) {
    val online = syncEngine.testConnection(serverIp.value, serverPort.value)
    if (!online) {
        Toast.makeText(context, "❌ Server Cloud non raggiungibile", Toast.LENGTH_SHORT).show()
    } else {
        // Only success or failure is shown; the result's value and error are not used.
        val success = syncEngine.syncAllExpenses(serverIp.value, serverPort.value)
        Toast.makeText(
            context,
            if (success.isSuccess) "✅ Spese sincronizzate su Money Lover dal Cloud!" else "❌ Errore sync Money Lover sul Cloud",
            Toast.LENGTH_SHORT
        ).show()
    }
    isSyncingMl.value = false
}
