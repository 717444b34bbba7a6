/*
 * Fetches app settings with a GET to a settings URL that ends with BuildConfig.VERSION_NAME. It
 * then tells the callback, on the main thread, whether a body arrived and passes that body along.
 */
package eu.zalvania.lab.ntmwrapp.webViews

import android.os.AsyncTask
import eu.zalvania.lab.ntmwrapp.BuildConfig
import eu.zalvania.lab.ntmwrapp.device.tasks.BaseTaskCallback
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class GetUrlFromIrisTask(private val baseTaskCallback: BaseTaskCallback) : AsyncTask<Void, Void, Boolean>() {

    private var resultString = ""

    override fun doInBackground(vararg params: Void?): Boolean {
        val address = URL("https://settings-api.newsapp.example/api/v1/iris/app/settings/android/www.newspaper.example/" + BuildConfig.VERSION_NAME)
        val httpsUrlConnection = address.openConnection() as HttpsURLConnection
        try {
            httpsUrlConnection.requestMethod = "GET"
            httpsUrlConnection.readTimeout = 10000
            httpsUrlConnection.connectTimeout = 15000

            httpsUrlConnection.setRequestProperty("Content-Type", "application/json")

            val responseCode = httpsUrlConnection.responseCode
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                resultString = httpsUrlConnection.inputStream.bufferedReader().use {
                    it.readText()
                }
            }
            // A non-200 response leaves resultString empty, so true requires status 200 and a
            // non-empty body. On failure the callback receives "".
            return resultString.isNotEmpty()
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun onPostExecute(successful: Boolean?) {
        successful?.let {
            baseTaskCallback.onFinished(successful, resultString)
        }
    }
}
