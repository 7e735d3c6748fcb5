/*
 * Pushes the three Google service toggles to the server and then mirrors them into the local
 * settings store under the same keys. The server updates run one after another before any local
 * write. Nothing here checks what those calls return, so a rejected server update does not stop
 * the local save.
 */
package com.solreza.homeagent.ui.screens.setup

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.sync.SyncEngine

/**
 * Persiste i toggle Gmail/Tasks/Drive sia sul server sia in locale.
 */
suspend fun saveCloudToggles(
    engine: SyncEngine,
    dbHelper: AppDatabaseHelper,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    gmailEnabled: MutableState<Boolean>,
    tasksEnabled: MutableState<Boolean>,
    driveEnabled: MutableState<Boolean>
) {
    engine.updateAdminSetting(
        serverIp.value, serverPort.value,
        "gmail_enabled", gmailEnabled.value
    )
    engine.updateAdminSetting(
        serverIp.value, serverPort.value,
        "google_tasks_enabled", tasksEnabled.value
    )
    engine.updateAdminSetting(
        serverIp.value, serverPort.value,
        "google_drive_enabled", driveEnabled.value
    )
    // Salva localmente i toggle.
    dbHelper.setSetting("gmail_enabled", gmailEnabled.value.toString())
    // Booleans are stored in their text form, "true" or "false", so code reading these settings
    // must parse strings.
    dbHelper.setSetting("google_tasks_enabled", tasksEnabled.value.toString())
    dbHelper.setSetting("google_drive_enabled", driveEnabled.value.toString())
}
