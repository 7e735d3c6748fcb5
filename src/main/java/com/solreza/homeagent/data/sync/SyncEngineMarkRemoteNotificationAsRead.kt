/*
 * Marks one remote notification, or all of them, as read by posting a JSON body to the
 * notifications endpoint; the Result holds whether the HTTP status was successful.
 */
package com.solreza.homeagent.data.sync

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun SyncEngine.markRemoteNotificationAsRead(baseUrl: String, notificationId: Long?, markAll: Boolean): Result<Boolean> {
    val requestJson = buildJsonObject {
        // Each key is added only when set, so a null id with markAll false sends {}, and an id
        // with markAll true sends both keys.
        if (notificationId != null) put("id", notificationId)
        if (markAll) put("all", true)
    }.toString()
    val readUrl = "$baseUrl/api/notifications/mark-read"
    val request = Request.Builder().url(readUrl).post(requestJson.toRequestBody("application/json".toMediaType())).build()
    client.newCall(request).execute().use { response ->
        return Result.success(response.isSuccessful)
    }
}
