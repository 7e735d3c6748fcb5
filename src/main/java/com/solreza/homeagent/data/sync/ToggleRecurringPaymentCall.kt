/*
 * Asks the server to toggle the recurring payment plan identified by planId, sending it in the
 * body as {"id": planId}.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class ToggleRecurringPaymentCall(private val engine: SyncEngine, private val planId: Long) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        val body = buildJsonObject { put("id", planId) }.toString()
        val request = Request.Builder()
            .url("$baseUrl/api/bills/recurring/toggle")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // The result is always a success holding whether the reply was 2xx, so a rejected toggle
        // yields Result.success(false). Only a thrown network error escapes.
        return engine.client.newCall(request).execute().use { response ->
            Result.success(response.isSuccessful)
        }
    }
}
