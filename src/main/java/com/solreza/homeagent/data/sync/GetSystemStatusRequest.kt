/*
 * Fetches the server's system status and decodes the JSON body into AdminSystemStatus.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.AdminSystemStatus
import okhttp3.Request

suspend fun getSystemStatusRequest(base: String, engine: SyncEngine): Result<AdminSystemStatus> {
    // No method is set, so OkHttp sends a GET.
    val request = Request.Builder()
        .url("$base/api/system/status")
        .build()

    engine.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
        val body = response.body?.string().orEmpty()
        val parsed = engine.json.decodeFromString(AdminSystemStatus.serializer(), body)
        return Result.success(parsed)
    }
}
