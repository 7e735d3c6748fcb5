/*
 * Sends the Google tokens and OAuth client credentials to the server at serverIp:serverPort and
 * writes the outcome into the caller's Compose state. On success it stores the account identity
 * and moves the wizard to step 2. On failure it only clears isProcessing and sets statusMessage,
 * so the step does not change.
 */
package com.solreza.homeagent.ui.screens.setup

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solreza.homeagent.data.sync.SyncEngine

// Login Google OAuth sul server
suspend fun loginWithGoogle(
    engine: SyncEngine,
    email: String,
    name: String,
    refreshToken: String,
    accessToken: String,
    clientId: String,
    clientSecret: String,
    serverIp: MutableState<String>,
    serverPort: MutableState<String>,
    userEmail: MutableState<String>,
    userName: MutableState<String>,
    mlEmail: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    currentStep: MutableIntState,
    statusMessage: MutableState<String>
) {
    val res = engine.loginWithGoogleToken(
        serverIp.value, serverPort.value,
        email, name, refreshToken, accessToken, clientId, clientSecret
    )
    res.onSuccess {
        userEmail.value = email
        userName.value = name
        // The same address pre-fills the Money Lover e-mail field used in a later step.
        mlEmail.value = email
        isProcessing.value = false
        currentStep.intValue = 2
    }.onFailure { e ->
        isProcessing.value = false
        statusMessage.value = "Errore autenticazione Cloud: ${e.message}"
    }
}
