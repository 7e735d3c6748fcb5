/*
 * Creates an expense category on the server at the given base URL by posting name, color and icon
 * as JSON, then decodes the returned category object.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.ExpenseCategory
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun SyncEngine.sendCategory(baseUrl: String, name: String, color: String, icon: String): Result<ExpenseCategory> {
    val payload = buildJsonObject {
        put("name", name)
        put("color", color)
        put("icon", icon)
    }.toString()
    val request = Request.Builder()
        .url("$baseUrl/api/expenses/categories")
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()

    // The call runs synchronously on the calling thread, and use closes the response. A non-2xx
    // status, an unparsable body or a missing category object throws rather than returning a
    // failure, so callers must catch.
    return client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}: ${response.message}")
        val body = response.body?.string() ?: ""
        val root = json.parseToJsonElement(body).jsonObject
        val catObj = root["category"]?.jsonObject ?: throw Exception("Categoria non restituita")
        Result.success(json.decodeFromJsonElement(ExpenseCategory.serializer(), catObj))
    }
}
