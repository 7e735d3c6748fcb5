/*
 * Changes one boolean admin setting by posting a single-entry JSON object to the admin settings
 * endpoint.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class UpdateAdminSettingCall(
    private val engine: SyncEngine,
    private val key: String,
    private val value: Boolean,
) {
    suspend operator fun invoke(baseUrl: String): Result<Boolean> {
        // The key becomes the JSON field name, so key "x" with value true sends {"x":true}.
        val body = buildJsonObject { put(key, value) }.toString()
        val request = Request.Builder()
            .url("$baseUrl/api/admin/settings")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Any non-2xx reply yields success(false), not a failure.
        return engine.client.newCall(request).execute().use { response ->
            Result.success(response.isSuccessful)
        }
    }
}
