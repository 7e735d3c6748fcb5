/*
 * Sends a JSON body holding only the payment id to the vehicle payments delete endpoint by POST,
 * and returns true or false depending on whether the server answered with a success status.
 */
package com.solreza.homeagent.data.sync

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun deleteVehiclePaymentRequest(base: String, paymentId: Long, engine: SyncEngine): Result<Boolean> {
    val body = buildJsonObject { put("id", paymentId) }.toString()
        .toRequestBody("application/json".toMediaType())

    val request = Request.Builder()
        .url("$base/api/vehicles/payments/delete")
        .post(body)
        .build()

    // Only the HTTP status sets the result, and use closes the response; errors thrown by execute
    // propagate and are not wrapped in a failed Result.
    engine.client.newCall(request).execute().use { response ->
        return Result.success(response.isSuccessful)
    }
}
