/*
 * Runs a drive migration against the server address held in Compose state, then posts a marked
 * success or failure message and clears the migrating flag.
 */
package com.solreza.homeagent.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.data.sync.SyncEngine

suspend fun migrateDriveAndReport(
    engine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    driveMigrateMsg: MutableState<String>,
    isMigratingDrive: MutableState<Boolean>
) {
    val result = engine.migrateDrive(serverIp.value, serverPort.value)
    // If the failure has no localized message, the template prints null after the cross mark.
    val msg = if (result.isSuccess) "✅ ${result.getOrNull()}" else "❌ ${result.exceptionOrNull()?.localizedMessage}"
    driveMigrateMsg.value = msg
    isMigratingDrive.value = false
}
