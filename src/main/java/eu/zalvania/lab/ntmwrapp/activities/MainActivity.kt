package eu.zalvania.lab.ntmwrapp.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import eu.zalvania.lab.ntmwrapp.device.UserStatusUpdater
import eu.zalvania.lab.ntmwrapp.device.tasks.BaseTaskCallback
import eu.zalvania.lab.ntmwrapp.pushMessages.UserInteractionTask
import eu.zalvania.lab.ntmwrapp.webViews.GetUrlFromIrisTask
import org.json.JSONObject

/**
 * Shows the news site, whose address comes from the app settings; a notification's "url" extra is
 * loaded instead, and its "messageID" is reported as read.
 */
class MainActivity : Activity() {

    lateinit var webView: WebView

    /**
     * Lazy because the activity has no context before it is attached, so reading preferences at
     * construction would fail.
     */
    private val sharedPrefs by lazy {
        getSharedPreferences("teknomedia.ntm.ntmwrapper.preferences", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = showWebView(object : WebViewClient() {
            // Links to another host than the site's open in ExternalURLActivity.
            // The default shouldOverrideUrlLoading(WebView, WebResourceRequest) calls this one.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only hosts are compared, so scheme, path and query don't matter. A link to the
                // site's own host stays in this WebView.
                if (Uri.parse(url).host == Uri.parse(sharedPrefs.getString("baseUrl", "")).host) {
                    // False lets the WebView load the link itself.
                    return false
                }
                // True means the WebView doesn't load the link; ExternalURLActivity loads it.
                startActivity(Intent(this@MainActivity, ExternalURLActivity::class.java).putExtra("url", url))
                return true
            }
        })

        // Only an intent with a "messageID" extra sends a read report; a plain launch sends none.
        intent.getStringExtra("messageID")?.let { messageID ->
            val parameters = JSONObject()
                .put("messageID", messageID)
                .put("identifier", sharedPrefs.getString("identifier", ""))
            // The outcome is ignored; a failed report changes nothing here.
            UserInteractionTask(parameters, BaseTaskCallback { _, _ -> }).execute()
        }

        // On failure the baseUrl stored before is loaded.
        GetUrlFromIrisTask(BaseTaskCallback { successful, result ->
            if (successful) {
                // Stored before loading, so a later start whose settings request fails still has
                // this address. JSONObject throws JSONException if the answer has no "baseUrl".
                sharedPrefs.edit().putString("baseUrl", JSONObject(result).getString("baseUrl")).apply()
            }
            // The notification's url wins over the site. With neither that extra nor a stored
            // baseUrl, an empty string is loaded.
            webView.loadUrl(intent.getStringExtra("url") ?: sharedPrefs.getString("baseUrl", "")!!)
        }).execute()
    }

    /**
     * The three below are called from the page on a background thread.
     */
    fun updateLoginStatus(userToken: String) = runOnUiThread {
        UserStatusUpdater().userLoggedIn(userToken, sharedPrefs)
    }

    /**
     * Off the main thread, runOnUiThread only posts the block, so these calls return before it
     * runs.
     */
    fun updateLogoutStatus() = runOnUiThread {
        UserStatusUpdater().userLoggedOut(sharedPrefs)
    }

    fun shareArticleUrl() = runOnUiThread { shareUrl(webView.url) }
}
