/*
 * Registers a push token and device model with the backend whose base URL is the receiver string,
 * posting them as a JSON object through the engine's shared HTTP client.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun String.registerFcmDevice(engine: SyncEngine, fcmToken: String, deviceModel: String): Result<Boolean> {
    val body = buildJsonObject {
        put("fcm_token", fcmToken)
        put("device_model", deviceModel)
    }.toString()
    
    val request = Request.Builder()
        .url("$this/api/notifications/register-device")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    
    // A non-2xx status yields success(false) rather than a failure, and use closes the response
    // once the status has been read.
    return engine.client.newCall(request).execute().use { response ->
        Result.success(response.isSuccessful)
    }
}
