/*
 * Posts whichever identifying fields are non-null (id, provider, due date, amount) as one JSON
 * object, so with every argument null the body is just an empty object.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Deletes a bill on the server via `POST /api/bills/delete`. Returns whether the server confirmed the deletion wrapped in [Result]. */
internal class DeleteBillRequest(
    private val engine: SyncEngine,
    private val billServerId: Long?,
    private val provider: String?,
    private val dueDate: String?,
    private val amount: Double?
) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        val bodyJson = buildJsonObject {
            billServerId?.let { put("id", it) }
            provider?.let { put("provider", it) }
            dueDate?.let { put("due_date", it) }
            amount?.let { put("amount", it) }
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/bills/delete")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()

        return engine.client.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) {
                // A successful result always carries true, so callers can tell outcomes apart only
                // by success versus failure.
                Result.success(true)
            } else {
                // Any non-2xx status becomes a failure carrying the status code and message.
                Result.failure(Exception("HTTP ${resp.code}: ${resp.message}"))
            }
        }
    }
}
