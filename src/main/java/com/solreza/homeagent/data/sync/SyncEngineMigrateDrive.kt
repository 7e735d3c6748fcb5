/*
 * Asks the server to run a Drive migration through an empty JSON POST. A successful reply becomes
 * a user-facing message with the migrated file count, and an error status becomes a failure
 * carrying the HTTP code and body.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun SyncEngine.migrateDrive(baseUrl: String): Result<String> {
    val migrateUrl = "$baseUrl/api/admin/drive/migrate"
    val request = Request.Builder().url(migrateUrl).post("{}".toRequestBody("application/json".toMediaType())).build()
    client.newCall(request).execute().use { response ->
        val text = response.body?.string() ?: ""
        return if (response.isSuccessful) {
            val data = Json.parseToJsonElement(text).jsonObject
            // A missing total_migrated field reports "0", and a numeric value such as 12 is
            // inserted as its text.
            val total = data["total_migrated"]?.jsonPrimitive?.content ?: "0"
            Result.success("Migrazione completata! $total file trasferiti su Google Drive.")
        } else { Result.failure(Exception("HTTP ${response.code}: $text")) }
    }
}
