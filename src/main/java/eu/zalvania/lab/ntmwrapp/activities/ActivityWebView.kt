package eu.zalvania.lab.ntmwrapp.activities

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import eu.zalvania.lab.ntmwrapp.webViews.JavaScriptWebInterface

/**
 * Makes the activity's one WebView, with JavaScript on and the page's interface added, and shows it.
 */
fun Activity.showWebView(webViewClient: WebViewClient): WebView {
    // Each call makes a new WebView and replaces the activity's whole content with it.
    val webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    // The page's scripts reach JavaScriptWebInterface as window.Android, so this name must match
    // what they call.
    webView.addJavascriptInterface(JavaScriptWebInterface(this), "Android")
    webView.webViewClient = webViewClient
    setContentView(webView)
    return webView
}

/**
 * Opens a share chooser with the given address as plain text.
 */
fun Activity.shareUrl(url: String?) {
    val sendIntent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    // A null title gives the chooser its default heading.
    startActivity(Intent.createChooser(sendIntent, null))
}
