/*
 * Pushes bills and single reminders into a Google Tasks list through its REST API, authenticating
 * with an access token from AndroidGmailClient. Each public method first gets a token, then
 * resolves the target list id through getOrCreateTasklist, then sends JSON requests with OkHttp on
 * the IO dispatcher. syncAllTasks matches bills to existing tasks by a reference tag kept in the
 * task notes, patching matches and posting the rest. createTask posts one task and returns its id.
 * Failures inside the request code come back as null or a failed Result instead of propagating.
 */
package com.solreza.homeagent.engine

import android.content.Context
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AndroidTaskAgent(private val context: Context) {

    /**
     * One client instance serves every request made by this agent.
     */
    private val httpClient = OkHttpClient()
    private val dbHelper = AppDatabaseHelper.getInstance(context)

    private suspend fun getAccessToken(): String? {
        return AndroidGmailClient.getValidAccessToken(context)
    }

    /**
     * Returns the id of the list titled "Scadenze & Bollette", creating it when the lookup finds
     * none; the caller supplies the bearer token.
     */
    private suspend fun getOrCreateTasklist(accessToken: String): String? = withContext(Dispatchers.IO) {
        try {
            // 1. Cerca se esiste la lista "Scadenze & Bollette"
            val listsUrl = "https://tasks.googleapis.com/tasks/v1/users/@me/lists"
            val listsReq = Request.Builder()
                .url(listsUrl)
                .header("Authorization", "Bearer $accessToken")
                .build()

            // A non-successful lookup is not treated as an error: control falls through to the
            // creation request below.
            httpClient.newCall(listsReq).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = resp.body?.string() ?: ""
                    val jObj  = JSONObject(json)
                    val items = jObj.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        // The title must match exactly, case included, and the first matching list
                        // wins.
                        if (item.optString("title") == "Scadenze & Bollette") {
                            return@withContext item.optString("id")
                        }
                    }
                }
            }

            // 2. Altrimenti crea la lista se non esiste
            val payload = JSONObject().put("title", "Scadenze & Bollette").toString()
            val createReq = Request.Builder()
                .url(listsUrl)
                .header("Authorization", "Bearer $accessToken")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(createReq).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = resp.body?.string() ?: ""
                    return@withContext JSONObject(json).optString("id")
                }
            }
            // Reached only when the creation response is not successful.
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    suspend fun syncAllTasks(bills: List<Bill>): Result<Int> = withContext(Dispatchers.IO) {
        // Token and list are resolved outside the try, so each missing prerequisite gives its own
        // failure message.
        val token = getAccessToken() ?: return@withContext Result.failure(Exception("Missing token"))
        val listId = getOrCreateTasklist(token) ?: return@withContext Result.failure(Exception("Missing tasklist"))

        try {
            // Scarica tutti i task esistenti con empty/show hidden per avere i riferimenti complessivi
            val searchUrl = "https://tasks.googleapis.com/tasks/v1/lists/$listId/tasks?showHidden=true&maxResults=100"
            val searchReq = Request.Builder()
                .url(searchUrl)
                .header("Authorization", "Bearer $token")
                .build()

            val existingTasks = httpClient.newCall(searchReq).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = resp.body?.string() ?: ""
                    val jObj = JSONObject(json)
                    jObj.optJSONArray("items") ?: JSONArray()
                } else {
                    // With an empty array no bill finds a match, so every eligible bill is posted
                    // as a new task.
                    JSONArray()
                }
            }

            var syncedCount = 0

            // Paid bills and bills with an empty due date are skipped and not counted.
            bills.forEach { bill ->
                if (bill.isPaid || bill.dueDate.isEmpty()) return@forEach

                // For bill id 42 the tag is "[Ref: bill_42]"; the closing bracket keeps "[Ref:
                // bill_4]" from matching it in the substring check below.
                val refTag = "[Ref: bill_${bill.id}]"
                // Cerca il task corrispondente cercando nelle note il riferimento Ref
                var taskId: String? = null
                for (i in 0 until existingTasks.length()) {
                    val taskJson = existingTasks.getJSONObject(i)
                    val notes = taskJson.optString("notes", "")
                    if (notes.contains(refTag)) {
                        taskId = taskJson.optString("id")
                        break
                    }
                }

                // Example: provider "enel", service type "luce" and amount 55.3 give "💳 ENEL -
                // Luce [55.3€]".
                val title = "💳 ${bill.provider.uppercase(Locale.ITALY)} - ${bill.serviceType.capitalize()} [${bill.amount}€]"
                // The tag goes at the end of the rewritten notes, so a patched task stays
                // matchable on the next sync.
                val notes = "Descrizione: ${bill.referencePeriod}\n" +
                            "Scadenza: ${bill.dueDate}\n" +
                            "Stato: Da Saldare\n" +
                            "Importo: €${bill.amount}\n\n" +
                            refTag

                // dueDate is used verbatim and is expected to already be in yyyy-MM-dd form,
                // because the fixed time suffix is simply appended to it.
                val dueRfc = "${bill.dueDate}T09:00:00.000Z"

                val payload = JSONObject().apply {
                    put("title", title)
                    put("notes", notes)
                    put("due", dueRfc)
                }.toString()

                val requestBuilder = Request.Builder()
                    .header("Authorization", "Bearer $token")

                // PATCH sends only title, notes and due, so other task fields such as completion
                // status stay untouched.
                val saveReq = if (taskId != null) {
                    // Aggiorna (PATCH)
                    requestBuilder
                        .url("https://tasks.googleapis.com/tasks/v1/lists/$listId/tasks/$taskId")
                        .patch(payload.toRequestBody("application/json".toMediaType()))
                        .build()
                } else {
                    // Crea (POST)
                    requestBuilder
                        .url("https://tasks.googleapis.com/tasks/v1/lists/$listId/tasks")
                        .post(payload.toRequestBody("application/json".toMediaType()))
                        .build()
                }

                // A non-successful save is only left uncounted, so the result counts successful
                // saves. Any exception aborts the loop and returns a failure, discarding the count
                // so far.
                httpClient.newCall(saveReq).execute().use { saveResp ->
                    if (saveResp.isSuccessful) {
                        syncedCount++
                    }
                }
            }

            Result.success(syncedCount)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the id of the created task, or null when the token, the list or the request fails.
     */
    suspend fun createTask(title: String, notes: String, dueDateStr: String): String? = withContext(Dispatchers.IO) {
        val token = getAccessToken() ?: return@withContext null
        val listId = getOrCreateTasklist(token) ?: return@withContext null

        // Converti data YYYY-MM-DD in stringa ISO RFC3339 per Google API
        val dueRfc = try {
            // Parsing and formatting both use UTC, so the calendar day cannot shift between the
            // two formats.
            val inputSdf = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
            inputSdf.timeZone = TimeZone.getTimeZone("UTC")
            // The time part is quoted literally, so every due value is midnight UTC of the parsed
            // day.
            val outputSdf = SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'", Locale.US)
            outputSdf.timeZone = TimeZone.getTimeZone("UTC")
            val date: Date? = inputSdf.parse(dueDateStr)
            // An unparseable date produces null, and the task is then created without a due field
            // instead of failing.
            if (date != null) outputSdf.format(date) else null
        } catch (e: Exception) {
            null
        }

        try {
            val payload = JSONObject().apply {
                put("title", title)
                put("notes", notes)
                if (dueRfc != null) put("due", dueRfc)
            }.toString()

            val request = Request.Builder()
                .url("https://tasks.googleapis.com/tasks/v1/lists/$listId/tasks")
                .header("Authorization", "Bearer $token")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val bodyStr = resp.body?.string()
                    if (bodyStr != null) {
                        // The null fallback yields null when the response has no id.
                        return@withContext JSONObject(bodyStr).optString("id", null)
                    }
                }
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
