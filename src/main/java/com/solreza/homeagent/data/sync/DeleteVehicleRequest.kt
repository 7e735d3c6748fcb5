package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Deletes a vehicle on the server via `POST /api/vehicles/delete`. Returns whether the server confirmed the deletion wrapped in [Result].
 */
internal class DeleteVehicleRequest(private val engine: SyncEngine, private val vehicleId: String) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        // vehicleId is a String, so the id is sent as a JSON string, e.g. {"id":"7"} rather than
        // {"id":7}.
        val bodyJson = buildJsonObject {
            put("id", vehicleId)
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/vehicles/delete")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()

        // A rejected request yields success(false) rather than a failure.
        return engine.client.newCall(request).execute().use { resp ->
            Result.success(resp.isSuccessful)
        }
    }
}
