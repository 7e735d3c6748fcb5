/*
 * Asks the server for the unread notification count through the fast-check client and reads the
 * unread_count field from a JSON object.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.Request

suspend fun getRemoteUnreadCountRequest(base: String, engine: SyncEngine): Result<Int> {
    val request = Request.Builder()
        .url("$base/api/notifications/unread-count")
        .get()
        .build()

    engine.fastCheckClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
        val body = response.body?.string().orEmpty()
        // A missing key, a non-primitive value or a non-integer value all give 0, but a body that
        // is not a JSON object throws.
        val count = engine.json.parseToJsonElement(body).jsonObject["unread_count"]
            ?.jsonPrimitive?.intOrNull ?: 0
        return Result.success(count)
    }
}
