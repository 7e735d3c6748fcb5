/*
 * Switches Gmail and Google Tasks together: both flags go to the backend at serverIp and
 * serverPort, then into the local settings cache, then the admin status is reloaded so the screen
 * reflects the change.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Toggle Gmail+Tasks insieme: pusha su backend +
 * persiste cache locale + ricarica status.
 */
internal suspend fun adminGmailAndTasksToggle(
    syncEngine: SyncEngine,
    isChecked: Boolean,
    dbHelper: AppDatabaseHelper,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    statusError: MutableState<String>,
    adminStatus: MutableState<AdminSystemStatus?>,
) {
    syncEngine.updateAdminSetting(serverIp.value, serverPort.value, "gmail_enabled", isChecked)
    syncEngine.updateAdminSetting(serverIp.value, serverPort.value, "google_tasks_enabled", isChecked)
    // Values are stored as the strings "true" or "false", the form Boolean.toString() gives.
    dbHelper.setSetting("gmail_enabled", isChecked.toString())
    dbHelper.setSetting("google_tasks_enabled", isChecked.toString())
    // Runs last so the reloaded status comes after both backend writes.
    loadStatus(scope, isLoadingStatus, statusError, syncEngine, serverIp, serverPort, adminStatus)
}
