package com.solreza.homeagent.ui.components

import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun GoogleAuthWebView(
    authUrl: String,
    onCodeIntercepted: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                AndroidView(
                    modifier = Modifier.weight(1f),
                    // Closing the dialog destroys the WebView and its page.
                    onRelease = { it.destroy() },
                    factory = { context ->
                        WebView(context).apply {
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                // Rimuovi "; wv" e "Version/4.0 " dallo user agent della WebView
                                userAgentString = userAgentString
                                    .replace("; wv", "")
                                    .replace("Version/4.0 ", "")
                            }
                            webViewClient = GoogleAuthWebViewClient(onCodeIntercepted, onDismiss)
                            // This runs only in the factory, so a later change to authUrl does not
                            // reload the page.
                            loadUrl(authUrl)
                        }
                    }
                )
                // Always offers a way to dismiss the dialog, even if the page never reaches the
                // callback.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Chiudi")
                }
            }
        }
    }
}
