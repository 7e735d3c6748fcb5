/*
 * Requests up to limit notifications, optionally only unread ones, over GET and decodes the
 * response body into a list of RemoteNotification.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.RemoteNotification
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

suspend fun fetchRemoteNotificationsRequest(
    base: String,
    limit: Int,
    unreadOnly: Boolean,
    engine: SyncEngine
): Result<List<RemoteNotification>> {
    val request = Request.Builder()
        .url("$base/api/notifications?limit=$limit&unread_only=$unreadOnly")
        .get()
        .build()

    // A non-success status throws with the code rather than returning a failed Result.
    engine.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
        // A missing body becomes an empty string, which the list decoder then rejects by throwing.
        val body = response.body?.string().orEmpty()
        val items = engine.json.decodeFromString(ListSerializer(RemoteNotification.serializer()), body)
        return Result.success(items)
    }
}
