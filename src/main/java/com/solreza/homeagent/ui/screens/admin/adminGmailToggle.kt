/*
 * Switches Gmail alone: the flag is pushed to the backend, cached locally and the admin status
 * reloaded; unlike the combined toggle, google_tasks_enabled is left as it is.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Toggle Gmail: pusha su backend, persiste cache
 * locale e ricarica lo status.
 */
internal suspend fun adminGmailToggle(
    syncEngine: SyncEngine,
    checked: Boolean,
    dbHelper: AppDatabaseHelper,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    statusError: MutableState<String>,
    adminStatus: MutableState<AdminSystemStatus?>,
) {
    syncEngine.updateAdminSetting(serverIp.value, serverPort.value, "gmail_enabled", checked)
    // The cache holds the flag as the string "true" or "false" under the same key used on the
    // backend.
    dbHelper.setSetting("gmail_enabled", checked.toString())
    loadStatus(scope, isLoadingStatus, statusError, syncEngine, serverIp, serverPort, adminStatus)
}
