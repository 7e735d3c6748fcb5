/*
 * Runs receipt analysis on the IO dispatcher, passing the files to uploadReceipts through
 * executeWithFallback and turning any thrown exception into a failed Result.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.ReceiptAnalysisResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SyncEngine.analyzeReceipts(files: List<File>, ipOrHost: String, port: String): Result<List<ReceiptAnalysisResult>> {
    return withContext(Dispatchers.IO) {
        try {
            // An empty list fails here, before any network call is made.
            if (files.isEmpty()) return@withContext Result.failure(Exception("Nessun file fornito per l'analisi"))
            executeWithFallback(ipOrHost, port) { baseUrl -> uploadReceipts(baseUrl, files) }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
