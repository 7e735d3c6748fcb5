/*
 * Sends Money Lover login details and the wallet name to the backend, then mirrors them into local
 * settings and marks the integration enabled, but only after the server accepts them.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The receiver is the base URL, and the engine supplies both the HTTP client and the settings
 * helper.
 */
internal suspend fun String.saveMoneyLoverCredentials(engine: SyncEngine, email: String, password: String, wallet: String): Result<Boolean> {
    val body = buildJsonObject {
        put("email", email)
        put("password", password)
        put("wallet", wallet)
    }.toString().toRequestBody("application/json".toMediaType())
    
    val request = Request.Builder()
        .url("$this/api/auth/moneylover")
        .post(body)
        .build()
        
    return engine.client.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            // Aggiornamento locale: salvataggio delle credenziali nelle impostazioni
            engine.dbHelper.setSetting("moneylover_email", email)
            engine.dbHelper.setSetting("moneylover_password", password)
            engine.dbHelper.setSetting("moneylover_wallet", wallet)
            engine.dbHelper.setSetting("moneylover_enabled", "true")
            Result.success(true)
        } else {
            // On rejection nothing is written locally, and the failure message holds the status
            // code plus the response body text, read here before use closes the response.
            Result.failure(Exception("HTTP ${response.code}: ${response.body?.string()}"))
        }
    }
}
