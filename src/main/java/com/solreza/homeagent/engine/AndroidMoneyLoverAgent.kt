/*
 * Posts paid bills as transactions to the Money Lover web API. syncAllMoneyLover drives the flow:
 * getAccessToken logs in in two steps with credentials read from the app's settings, getWalletId
 * takes the first wallet listed, getCategoryId looks for a "bollette" category in that wallet, and
 * each qualifying bill becomes one transaction/add request. Each helper switches to the IO
 * dispatcher, makes blocking OkHttp calls and returns null on failure, which the sync turns into a
 * Result.failure or a fallback. Every request sends the header client: web, and those after login
 * add a bearer token.
 */
package com.solreza.homeagent.engine

import android.content.Context
import com.solreza.homeagent.data.local.AppDatabaseHelper
import com.solreza.homeagent.data.model.Bill
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AndroidMoneyLoverAgent(private val context: Context) {

    /**
     * One client is shared by every request this class makes.
     */
    internal val httpClient = OkHttpClient()
    private val dbHelper = AppDatabaseHelper.getInstance(context)

    /**
     * Returns null without any network call when either stored credential is empty. Otherwise it
     * fetches a request token, then sends it with the email and password to get an access token.
     * An exception, a non-2xx status or a missing field all end in null.
     */
    private suspend fun getAccessToken(): String? = withContext(Dispatchers.IO) {
        val email = dbHelper.getSetting("moneylover_email", "")
        val password = dbHelper.getSetting("moneylover_password", "")
        if (email.isEmpty() || password.isEmpty()) return@withContext null

        try {
            // 1. Request Token
            val reqTokenUrl = "https://api.moneylover.me/api/user/request-login"
            val reqTokRequest = Request.Builder()
                .url(reqTokenUrl)
                .header("client", "web")
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()

            var requestToken = ""
            // A non-2xx status leaves requestToken empty, so the check below stops before the
            // login call.
            httpClient.newCall(reqTokRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val resBody = response.body?.string() ?: ""
                    val jsonObj = JSONObject(resBody)
                    val dataObj = jsonObj.optJSONObject("data")
                    requestToken = dataObj?.optString("request_token", "") ?: ""
                }
            }

            if (requestToken.isEmpty()) return@withContext null

            // 2. Login
            val loginUrl = "https://api.moneylover.me/api/user/login-by-email"
            val loginJson = JSONObject().apply {
                put("email", email)
                put("password", password)
                put("request_token", requestToken)
            }

            val loginRequest = Request.Builder()
                .url(loginUrl)
                .header("client", "web")
                .post(loginJson.toString().toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(loginRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val resBody = response.body?.string() ?: ""
                    val jsonObj = JSONObject(resBody)
                    // With a null fallback, optString gives null when access_token is absent. A
                    // failed login status falls through to the null at the end.
                    return@withContext jsonObj.optString("access_token", null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        null
    }

    /**
     * Only the first wallet in the list is used. An empty data array, a failed status or an
     * exception gives null, which the sync reports as "No Wallet Found". Exceptions here are
     * dropped without logging.
     */
    private suspend fun getWalletId(accessToken: String): String? = withContext(Dispatchers.IO) {
        try {
            val url = "https://api.moneylover.me/api/wallet/list"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $accessToken")
                .header("client", "web")
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val resBody = response.body?.string() ?: ""
                    val json = JSONObject(resBody)
                    val dataArray = json.optJSONArray("data") ?: JSONArray()
                    if (dataArray.length() > 0) {
                        return@withContext dataArray.getJSONObject(0).optString("_id")
                    }
                }
            }
        } catch (e: Exception) { }
        null
    }

    /**
     * Returns the id of the first category whose account equals walletId and whose name contains
     * "bollette". If none matches, the caller posts with the literal category "other" instead of
     * failing.
     */
    private suspend fun getCategoryId(accessToken: String, walletId: String): String? = withContext(Dispatchers.IO) {
        try {
            val url = "https://api.moneylover.me/api/category/list"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $accessToken")
                .header("client", "web")
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()

            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val resBody = response.body?.string() ?: ""
                    val json = JSONObject(resBody)
                    val dataArray = json.optJSONArray("data") ?: JSONArray()

                    for (i in 0 until dataArray.length()) {
                        val tx = dataArray.getJSONObject(i)
                        val accountId = tx.optString("account")
                        // Lowercasing makes the match ignore case, so "Bollette Casa" matches.
                        val catName = tx.optString("name").lowercase()
                        if (accountId == walletId && catName.contains("bollette")) {
                            return@withContext tx.optString("_id")
                        }
                    }
                }
            }
        } catch (e: Exception) { }
        null
    }

    /**
     * Fails only when login or wallet lookup fails. Otherwise it succeeds with the number of bills
     * the server accepted, which may be zero. The code keeps no record of bills already sent, so
     * each call posts every qualifying bill again.
     */
    suspend fun syncAllMoneyLover(bills: List<Bill>): Result<Int> = withContext(Dispatchers.IO) {
        val accessToken = getAccessToken() ?: return@withContext Result.failure(Exception("MoneyLover Login Failed. Check credentials."))
        val walletId = getWalletId(accessToken) ?: return@withContext Result.failure(Exception("No Wallet Found"))
        val categoryId = getCategoryId(accessToken, walletId) ?: "other"

        var syncCount = 0

        for (bill in bills) {
            // Unpaid bills and bills with an empty dueDate are skipped and not counted.
            if (!bill.isPaid || bill.dueDate.isEmpty()) continue

            // A bill that fails (a date that can't be read, a request that fails) is skipped like
            // a rejected one, so the bills already posted keep their count.
            try {
                val inputFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
                // paymentDate takes precedence, and dueDate is used only when it is null.
                val paymentDt = bill.paymentDate ?: bill.dueDate
                // parse() throws ParseException on a string it cannot read, so it never yields
                // null here. That exception skips this bill only.
                val dateObj = inputFmt.parse(paymentDt) ?: Date()
                // Parsing and reformatting with the same pattern pads month and day to two digits.
                // SimpleDateFormat is lenient by default, so out-of-range month or day values roll
                // over into a valid date rather than failing.
                val outputFmt = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
                val dateStr = outputFmt.format(dateObj)

                val providerStr = bill.provider.uppercase(Locale.ITALY)
                // capitalize uppercases only the first character, so "luce" becomes "Luce".
                val serviceStr = bill.serviceType.capitalize()
                val title = "$providerStr - $serviceStr"
                // For example, Enel's "luce" bill for "Q1" with id 42 gives
                // "ENEL - Luce Q1 [Ref: bill_42]".
                val note = "$title " + bill.referencePeriod + " [Ref: bill_" + bill.id + "]"

                val txJson = JSONObject().apply {
                    put("account", walletId)
                    put("category", categoryId)
                    put("amount", bill.amount)
                    put("note", note)
                    put("displayDate", dateStr)
                }

                val reqAdd = Request.Builder()
                    .url("https://api.moneylover.me/api/transaction/add")
                    .header("Authorization", "Bearer $accessToken")
                    .header("client", "web")
                    .post(txJson.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                // Only a 2xx response adds to the count, and a rejected add is not retried.
                httpClient.newCall(reqAdd).execute().use { resAdd ->
                    if (resAdd.isSuccessful) {
                        syncCount++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Result.success(syncCount)
    }
}
