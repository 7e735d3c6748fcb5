/*
 * Posts an empty JSON object to the admin Drive test endpoint and turns the reply into a
 * user-facing message wrapped in a Result.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class TestDriveCall(private val engine: SyncEngine) {
    suspend operator fun invoke(baseUrl: String): Result<String> {
        val request = Request.Builder()
            .url("$baseUrl/api/admin/drive/test")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        engine.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx reply becomes a failure carrying the code and the raw body, such as "HTTP
            // 500: boom". Network errors from execute are thrown instead of being wrapped.
            if (!response.isSuccessful) {
                return Result.failure(Exception("HTTP ${response.code}: $body"))
            }
            // A 2xx body that is not a JSON object makes parsing throw rather than return a
            // failure.
            val json = Json.parseToJsonElement(body).jsonObject
            val message = json["message"]?.jsonPrimitive?.content
                ?: "Test Drive completato con successo"
            val fileName = json["file_name"]?.jsonPrimitive?.content ?: ""
            // The uploaded file name, when present, is appended to the message
            return Result.success(if (fileName.isNotEmpty()) "$message ($fileName)" else message)
        }
    }
}
