/*
 * Sends the Google Drive toggle to the server's admin settings, stores it locally, and then
 * reloads the displayed admin status.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

private suspend fun setGoogleDriveEnabled(
    syncEngine: SyncEngine,
    checked: Boolean,
    dbHelper: AppDatabaseHelper,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    adminStatus: MutableState<AdminSystemStatus?>
) {
    syncEngine.updateAdminSetting(
        serverIp.value,
        serverPort.value,
        "google_drive_enabled",
        checked
    )
    // The local copy uses the same key as the server setting and stores the Boolean as the string
    // "true" or "false".
    dbHelper.setSetting("google_drive_enabled", checked.toString())
    // This runs after both writes, so the reloaded adminStatus is fetched only once the new value
    // has been sent.
    loadStatus(scope, isLoadingStatus, syncEngine, serverIp, serverPort, adminStatus)
}
