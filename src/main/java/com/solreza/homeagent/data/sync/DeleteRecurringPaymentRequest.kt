package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Deletes a recurring payment plan via `POST /api/bills/recurring/delete`. Returns whether the server confirmed the deletion wrapped in [Result]. */
internal class DeleteRecurringPaymentRequest(private val engine: SyncEngine, private val planId: Long) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        // The plan id travels as a JSON number in the body, not in the URL path.
        val bodyJson = buildJsonObject {
            put("id", planId)
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/bills/recurring/delete")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()

        // A non-2xx status gives success(false) rather than a failure.
        return engine.client.newCall(request).execute().use { resp ->
            Result.success(resp.isSuccessful)
        }
    }
}
