/*
 * Methods marked @JavascriptInterface can be called from page JavaScript once this object is
 * registered on a WebView. Each one forwards to the hosting activity only when that activity's
 * type supports the action; otherwise the call does nothing.
 */
package eu.zalvania.lab.ntmwrapp.webViews

import android.app.Activity
import android.webkit.JavascriptInterface
import eu.zalvania.lab.ntmwrapp.activities.ExternalURLActivity
import eu.zalvania.lab.ntmwrapp.activities.MainActivity

class JavaScriptWebInterface(private val activity: Activity) {

    @JavascriptInterface
    fun getJwtToken(userToken: String){
        if (activity is MainActivity) {
            activity.updateLoginStatus(userToken)
        }
    }

    @JavascriptInterface
    fun logOut(result: String) {
        if (activity is MainActivity) {
            activity.updateLogoutStatus()
        }
    }

    @JavascriptInterface
    fun shareArticle(result: String) {
        if (activity is MainActivity) {
            activity.shareArticleUrl()
        } else if (activity is ExternalURLActivity) {
            activity.shareArticleUrl()
        }
    }
}
