/*
 * Applies the toggle to the server's admin setting and stores it locally, then reloads the admin
 * status into state.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine

import kotlinx.coroutines.CoroutineScope

suspend fun updateMoneyLoverSetting(
    engine: SyncEngine,
    checked: Boolean,
    dbHelper: AppDatabaseHelper,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    adminStatus: MutableState<AdminSystemStatus?>
) {
    // Any value this call returns is unused, so the local write below runs regardless of what it
    // returns.
    engine.updateAdminSetting(serverIp.value, serverPort.value, "moneylover_enabled", checked)
    // Stores the Boolean as the text true or false under the same key used on the server.
    dbHelper.setSetting("moneylover_enabled", checked.toString())
    // Called last so the status reload starts after both writes.
    loadStatus(scope, isLoadingStatus, engine, serverIp, serverPort, adminStatus)
}
