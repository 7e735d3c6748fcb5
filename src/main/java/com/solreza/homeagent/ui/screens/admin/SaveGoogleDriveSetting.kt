/*
 * Saves the Google Drive toggle both on the server and in the local settings store under the same
 * key, then calls loadStatus with the engine, address and status states.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveGoogleDriveSetting(
    engine: SyncEngine,
    checked: Boolean,
    dbHelper: AppDatabaseHelper,
    serverIpState: MutableState<String>,
    serverPortState: MutableState<String>,
    scope: CoroutineScope,
    isLoadingStatusState: MutableState<Boolean>,
    statusErrorState: MutableState<String>,
    adminStatusState: MutableState<AdminSystemStatus?>
) {
    // The outcome of the server call is not checked before the local write.
    engine.updateAdminSetting(
        serverIpState.value, serverPortState.value, "google_drive_enabled", checked
    )
    // The Boolean is stored as the text "true" or "false".
    dbHelper.setSetting(
        "google_drive_enabled", checked.toString()
    )
    loadStatus(
        scope,
        isLoadingStatusState,
        statusErrorState,
        engine,
        serverIpState,
        serverPortState,
        adminStatusState
    )
}
