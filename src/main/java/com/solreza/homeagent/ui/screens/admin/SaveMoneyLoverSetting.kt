/*
 * Saves the Money Lover toggle to the server and to the local settings under the same key, then
 * reloads the admin status.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveMoneyLoverSetting(
    syncEngine: SyncEngine,
    checked: Boolean,
    dbHelper: AppDatabaseHelper,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    statusError: MutableState<String>,
    adminStatus: MutableState<AdminSystemStatus?>
) {
    // The boolean goes to the server as is, and the result of this call is not read.
    syncEngine.updateAdminSetting(
        serverIp.value,
        serverPort.value,
        "moneylover_enabled",
        checked
    )
    // The local setting takes text, so the value is stored as "true" or "false".
    dbHelper.setSetting("moneylover_enabled", checked.toString())
    // Called only after both writes, passing on the scope and status holders.
    loadStatus(scope, isLoadingStatus, statusError, syncEngine, serverIp, serverPort, adminStatus)
}
