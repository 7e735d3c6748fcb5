/*
 * Logs out on the server at the entered address, then runs the optional callback.
 */
package com.solreza.homeagent.ui.screens.settings

import com.solreza.homeagent.data.sync.SyncEngine

internal suspend fun settingsLogout(
    syncEngine: SyncEngine,
    onLogout:   (() -> Unit)?,
    serverIp:   androidx.compose.runtime.MutableState<String>,
    serverPort: androidx.compose.runtime.MutableState<String>,
) {
    syncEngine.logoutUser(serverIp.value, serverPort.value)
    // Runs only after logoutUser returns; if no callback is given, nothing is called.
    onLogout?.invoke()
}
