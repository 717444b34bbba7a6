package eu.zalvania.lab.ntmwrapp.activities

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a link to another site, given as the "url" extra, in its own WebView.
 */
class ExternalURLActivity : Activity() {

    /**
     * Set in onCreate; calling shareArticleUrl before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = showWebView(WebViewClient())
        // A missing "url" extra loads an empty string rather than passing null to loadUrl.
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    /**
     * Called from the page on a background thread.
     */
    fun shareArticleUrl() = runOnUiThread { shareUrl(webView.url) }
}
