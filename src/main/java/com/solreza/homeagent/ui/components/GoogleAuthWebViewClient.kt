package com.solreza.homeagent.ui.components

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class GoogleAuthWebViewClient internal constructor(
    private val onCodeIntercepted: (String) -> Unit,
    private val onDismiss: () -> Unit
) : WebViewClient() {
    
    /**
     * Returns true only when the URL starts with a known callback (the HTTPS one, or loopback on
     * port 8080) and carries "code" or "error". A callback path on any other host is not taken.
     */
    private fun checkIntercept(url: String?): Boolean {
        if (url == null) return false
        
        // Intercetta l'URL di callback di produzione e quelli locali/loopback
        val isRedirect = url.startsWith(GoogleSignIn.REDIRECT_URI) || 
            url.startsWith("http://localhost:8080/") || 
            url.startsWith("http://127.0.0.1:8080/") ||
            url.startsWith("urn:ietf:wg:oauth:2.0:oob")
            
        if (isRedirect) {
            val urlUri = Uri.parse(url)
            val code = urlUri.getQueryParameter("code")
            // The code is checked before the error, so a URL carrying both reports the code and
            // never dismisses.
            if (code != null) {
                onCodeIntercepted(code)
                return true
            }
            
            val error = urlUri.getQueryParameter("error")
            if (error != null) {
                onDismiss()
                return true
            }
        }
        return false
    }
    
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        if (checkIntercept(url)) {
            return true // The URL was intercepted and handled, stop loading
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * This catches URLs that never pass through shouldOverrideUrlLoading, such as the one given to
     * loadUrl. The result is ignored, so the page still loads.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        checkIntercept(url)
    }
}
