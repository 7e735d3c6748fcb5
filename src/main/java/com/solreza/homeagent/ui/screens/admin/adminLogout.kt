/*
 * Logs out on the configured server, then notifies the caller.
 */
package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

/** Logout sul server configurato + callback onLogout. */
internal suspend fun adminLogout(
    syncEngine: SyncEngine,
    onLogout: (() -> Unit)?,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
) {
    syncEngine.logoutUser(serverIp.value, serverPort.value)
    // With a null callback the logout still happens; only the notification is skipped.
    onLogout?.invoke()
}
