/*
 * Reports whether the server's status endpoint answers a plain GET with a 2xx code, using the
 * engine's fastCheckClient.
 */
package com.solreza.homeagent.data.sync

import okhttp3.Request

internal class TestConnectionCheck(private val engine: SyncEngine) {
    suspend operator fun invoke(baseUrl: String): Boolean {
        val request = Request.Builder()
            .url("$baseUrl/api/status")
            .build()
        return engine.fastCheckClient.newCall(request).execute().use { response -> response.isSuccessful }
    }
}
