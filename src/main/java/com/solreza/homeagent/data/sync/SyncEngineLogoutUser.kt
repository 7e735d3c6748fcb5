/*
 * Logs the user out by posting an empty JSON object to the logout endpoint, ignoring any network
 * error or status, then always clears local user data through dbHelper.
 */
package com.solreza.homeagent.data.sync

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun SyncEngine.logoutUser(baseUrl: String): Result<Boolean> {
    // Server-side logout is best effort; local data is cleared regardless
    try {
        val logoutUrl = "$baseUrl/api/auth/logout"
        val request = Request.Builder().url(logoutUrl).post("{}".toRequestBody("application/json".toMediaType())).build()
        // The response is closed unread and its status is not checked.
        client.newCall(request).execute().close()
    } catch (_: Exception) {}
    dbHelper.clearUserData()
    return Result.success(true)
}
