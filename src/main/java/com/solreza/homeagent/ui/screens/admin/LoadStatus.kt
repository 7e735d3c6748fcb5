package com.solreza.homeagent.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import com.solreza.homeagent.data.sync.getSystemStatusRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reads the server's system status into adminStatus; a failure is told in statusError. */
internal fun loadStatus(
    scope: CoroutineScope,
    isLoadingStatus: MutableState<Boolean>,
    statusError: MutableState<String>,
    engine: SyncEngine,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    adminStatus: MutableState<AdminSystemStatus?>
) {
    isLoadingStatus.value = true
    scope.launch {
        runCatching { engine.executeWithFallback(serverIp.value, serverPort.value) { getSystemStatusRequest(it, engine) } }
            .mapCatching { it.getOrThrow() }
            .onSuccess { adminStatus.value = it; statusError.value = "" }
            .onFailure { statusError.value = "Stato del server non disponibile: ${it.localizedMessage}" }
        isLoadingStatus.value = false
    }
}
