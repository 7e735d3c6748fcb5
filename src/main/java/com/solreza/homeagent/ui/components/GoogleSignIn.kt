package com.solreza.homeagent.ui.components

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Google sign-in for the setup wizard and Settings: the authorisation page that GoogleAuthWebView
 * opens, and the exchange of the code it hands back for the tokens and the account that
 * SyncEngine.loginWithGoogleToken sends to the server.
 */
object GoogleSignIn {
    // The app's OAuth client; placeholders of valid form, like the google-services strings.
    const val CLIENT_ID = "000000000000-homeagent.apps.googleusercontent.com"
    const val CLIENT_SECRET = "homeagent-client-secret"
    // GoogleAuthWebViewClient intercepts this callback and hands on its code.
    const val REDIRECT_URI = "https://auth-server.example/api/auth/google/callback"
    private const val SCOPES = "openid email profile https://www.googleapis.com/auth/gmail.readonly " +
        "https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/drive.file"

    data class Account(
        val email: String, val name: String, val refreshToken: String, val accessToken: String,
        val clientId: String, val clientSecret: String
    )

    private val http = OkHttpClient()

    fun authUrl(loginHint: String? = null): String {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        return "https://accounts.google.com/o/oauth2/v2/auth?client_id=${enc(CLIENT_ID)}&redirect_uri=${enc(REDIRECT_URI)}" +
            "&response_type=code&access_type=offline&prompt=consent&scope=${enc(SCOPES)}" +
            (loginHint?.let { "&login_hint=${enc(it)}" } ?: "")
    }

    /** Trades the authorisation code for tokens, then reads the account's e-mail and name. */
    suspend fun exchangeCode(code: String): Result<Account> = withContext(Dispatchers.IO) {
        runCatching {
            val form = FormBody.Builder().add("grant_type", "authorization_code").add("code", code)
                .add("client_id", CLIENT_ID).add("client_secret", CLIENT_SECRET).add("redirect_uri", REDIRECT_URI).build()
            val tokens = http.newCall(Request.Builder().url("https://oauth2.googleapis.com/token").post(form).build()).execute().use {
                val body = it.body?.string().orEmpty()
                if (!it.isSuccessful) throw Exception("HTTP ${it.code}: $body")
                JSONObject(body)
            }
            val access = tokens.getString("access_token")
            val info = http.newCall(Request.Builder().url("https://www.googleapis.com/oauth2/v3/userinfo")
                .header("Authorization", "Bearer $access").build()).execute().use {
                if (!it.isSuccessful) throw Exception("HTTP ${it.code}")
                JSONObject(it.body?.string().orEmpty())
            }
            Account(info.getString("email"), info.optString("name", ""), tokens.optString("refresh_token", ""), access, CLIENT_ID, CLIENT_SECRET)
        }
    }
}
