/*
 * Uploads one or more receipt files to the server's analysis endpoint as a multipart form and
 * turns the JSON reply into ReceiptAnalysisResult objects. Each file becomes a part named file,
 * typed from its extension, and the request goes through longTimeoutClient. The reply must carry
 * success true. Results are then read from a results or analyses array, falling back to a single
 * analysis object, and an empty outcome throws.
 */
package com.solreza.homeagent.data.sync

import com.solreza.homeagent.data.model.ReceiptAnalysisResult
import java.io.File
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun SyncEngine.uploadReceipts(baseUrl: String, files: List<File>): Result<List<ReceiptAnalysisResult>> {
    val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
    for (file in files) {
        // The extension match ignores case, so scan.PNG is sent as image/png. Any other extension,
        // including jpg or none at all, is sent as image/jpeg.
        val mediaType = when {
            file.name.endsWith(".pdf", ignoreCase = true) -> "application/pdf".toMediaType()
            file.name.endsWith(".png", ignoreCase = true) -> "image/png".toMediaType()
            file.name.endsWith(".webp", ignoreCase = true) -> "image/webp".toMediaType()
            else -> "image/jpeg".toMediaType()
        }
        requestBodyBuilder.addFormDataPart("file", file.name, file.asRequestBody(mediaType))
    }

    val request = Request.Builder()
        .url("$baseUrl/api/expenses/analyze_receipt")
        .post(requestBodyBuilder.build())
        .build()

    return longTimeoutClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception("HTTP ${response.code}: ${response.message}")
        val responseBody = response.body?.string() ?: ""
        val root = json.parseToJsonElement(responseBody).jsonObject

        // A missing or non-boolean success counts as failure, and the server's error text is used
        // when present.
        if (root["success"]?.jsonPrimitive?.booleanOrNull != true) {
            val errorMsg = root["error"]?.jsonPrimitive?.contentOrNull ?: "Analisi scontrino fallita"
            throw Exception(errorMsg)
        }

        val analysisResults = mutableListOf<ReceiptAnalysisResult>()
        
        // Più risultati in "results" o "analyses"; in mancanza si usa il singolo "analysis"
        val resultsArray = root["results"]?.jsonArray ?: root["analyses"]?.jsonArray
        
        if (resultsArray != null && resultsArray.isNotEmpty()) {
            for (element in resultsArray) {
                // A malformed entry is logged and skipped, so one bad receipt doesn't drop the
                // others.
                try {
                    analysisResults.add(json.decodeFromJsonElement(ReceiptAnalysisResult.serializer(), element))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // This is also reached when every array entry failed to decode. Unlike the array path, a
        // bad single analysis object throws.
        if (analysisResults.isEmpty()) {
            val singleAnalysisObj = root["analysis"]?.jsonObject
            if (singleAnalysisObj != null) {
                analysisResults.add(json.decodeFromJsonElement(ReceiptAnalysisResult.serializer(), singleAnalysisObj))
            }
        }

        if (analysisResults.isEmpty()) throw Exception("Nessun dato scontrino estratto dai documenti")
        Result.success(analysisResults)
    }
}
