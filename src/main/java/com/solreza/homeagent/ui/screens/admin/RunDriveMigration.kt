/*
 * Asks the engine to migrate Drive using the current IP and port state values, publishes a ✅ or ❌
 * message, and clears the in-progress flag.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun runDriveMigration(
    engine: SyncEngine,
    serverIpState: MutableState<String>,
    serverPortState: MutableState<String>,
    driveMigrateMsgState: MutableState<String>,
    isMigratingDriveState: MutableState<Boolean>
) {
    val result = engine.migrateDrive(
        serverIpState.value, serverPortState.value
    )
    // A missing exception or message shows as "null".
    driveMigrateMsgState.value = if (result.isSuccess) {
        "✅ ${result.getOrNull()}"
    } else {
        "❌ ${result.exceptionOrNull()?.localizedMessage}"
    }
    isMigratingDriveState.value = false
}
