/*
 * Posts a vehicle's current odometer reading to the server as a small JSON object, using the
 * engine's standard client.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class UpdateOdometerRequest(
    private val syncEngine: SyncEngine,
    private val vehicleId: String,
    private val km: Int
) {
    /** Ritorna se il server ha accettato l'aggiornamento del contachilometri. */
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        // Produces, for example, {"vehicle_id":"v1","current_odometer_km":12345}, with km written
        // as a JSON number.
        val jsonBody = buildJsonObject {
            put("vehicle_id", vehicleId)
            put("current_odometer_km", km)
        }.toString()

        val request = Request.Builder()
            .url("$baseUrl/api/vehicles/update-odometer")
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .build()

        // A rejected status gives success(false), not a failure Result. Exceptions thrown by
        // execute() propagate to the caller.
        return syncEngine.client.newCall(request).execute().use { response ->
            Result.success(response.isSuccessful)
        }
    }
}
