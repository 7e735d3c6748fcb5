/*
 * Logs in with a Google token and, on success, updates the caller's user state and reloads system
 * status. The server address comes from Compose state, the Google credentials from constructor
 * values, and both go to the sync engine. On success it writes email and name, shows a short toast
 * and calls loadStatus with the shared states. On failure it only shows a long toast with the
 * error message.
 */
package com.solreza.homeagent.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.model.AdminSystemStatus
import com.solreza.homeagent.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope

/**
 * Collega l'account Google al Cloud tramite [SyncEngine], aggiorna lo stato
 * utente e ricarica lo stato di sistema in caso di successo.
 */
class GoogleLoginAction(
    private val engine: SyncEngine,
    private val email: String,
    private val name: String,
    private val refresh: String,
    private val access: String,
    private val clientId: String,
    private val secret: String,
    private val serverIp: MutableState<String>,
    private val serverPort: MutableState<String>,
    private val context: Context,
    private val userEmail: MutableState<String>,
    private val userName: MutableState<String>,
    private val scope: CoroutineScope,
    private val isLoadingStatus: MutableState<Boolean>,
    private val adminStatus: MutableState<AdminSystemStatus?>
) {
    suspend fun run() {
        // The server IP and port are read from their states when run executes, not at
        // construction, so later edits to those fields are used.
        val result = engine.loginWithGoogleToken(
            serverIp.value,
            serverPort.value,
            email,
            name,
            refresh,
            access,
            clientId,
            secret
        )
        if (result.isSuccess) {
            userEmail.value = email
            userName.value = name
            Toast.makeText(context, "✅ Account $email collegato al Cloud!", Toast.LENGTH_SHORT).show()
            // Reached only on success; loadStatus receives the same scope and shared states that
            // the caller passed in.
            loadStatus(scope, isLoadingStatus, engine, serverIp, serverPort, adminStatus)
        }
        // A Result is either success or failure, so this block and the if branch never both run.
        result.onFailure { e ->
            Toast.makeText(context, "❌ Errore login: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
