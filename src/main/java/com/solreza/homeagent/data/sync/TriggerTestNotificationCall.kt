/*
 * Asks the server to send a test notification by posting an empty JSON object, and reports whether
 * it answered with a 2xx code.
 */
package com.solreza.homeagent.data.sync

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class TriggerTestNotificationCall(private val engine: SyncEngine) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        val request = Request.Builder()
            .url("$baseUrl/api/notifications/test")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        // Non-2xx replies give Result.success(false) rather than a failure.
        return engine.client.newCall(request).execute().use { response ->
            Result.success(response.isSuccessful)
        }
    }
}
