/*
 * Exchanges Google OAuth tokens for a server session. It posts the user's identity, both tokens
 * and the client credentials as JSON to the auth endpoint, then parses the reply. When the reply
 * holds a non-blank session token, it stores that token, the user's email and name, and the OAuth
 * credentials through dbHelper, and returns the token. An HTTP error status or a blank token
 * becomes a failed Result with nothing stored, while malformed JSON in a successful reply throws
 * instead of returning a failure.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun SyncEngine.loginWithGoogleToken(
    baseUrl: String, email: String, name: String,
    refreshToken: String, accessToken: String, clientId: String, clientSecret: String
): Result<String> {
    val loginRequestJson = buildJsonObject {
        put("email", email); put("name", name); put("refresh_token", refreshToken)
        put("access_token", accessToken); put("client_id", clientId); put("client_secret", clientSecret)
    }.toString()
    val loginUrl = "$baseUrl/api/auth/google/token"
    val loginRequest = Request.Builder().url(loginUrl).post(loginRequestJson.toRequestBody("application/json".toMediaType())).build()
    client.newCall(loginRequest).execute().use { response ->
        val text = response.body?.string() ?: ""
        // The error body is kept in the message, so a 401 reply yields "HTTP 401: " followed by
        // the server text.
        if (!response.isSuccessful) return Result.failure(Exception("HTTP ${response.code}: $text"))
        val loginData = json.parseToJsonElement(text).jsonObject
        // Values missing from the server reply fall back to the ones sent
        val sessionToken = loginData["token"]?.jsonPrimitive?.contentOrNull ?: ""
        val emailRecv = loginData["email"]?.jsonPrimitive?.contentOrNull ?: email
        val nameRecv = loginData["name"]?.jsonPrimitive?.contentOrNull ?: name
        // Settings are written only after this check, so a reply with an empty or missing token
        // leaves the stored session untouched.
        return if (sessionToken.isNotBlank()) {
            dbHelper.setSetting("session_token", sessionToken)
            dbHelper.setSetting("user_email", emailRecv)
            dbHelper.setSetting("user_name", nameRecv)
            dbHelper.saveGoogleOAuthCredentials(clientId, clientSecret, refreshToken, emailRecv, null)
            Result.success(sessionToken)
        } else {
            Result.failure(Exception("Token di sessione non ricevuto dal server"))
        }
    }
}
