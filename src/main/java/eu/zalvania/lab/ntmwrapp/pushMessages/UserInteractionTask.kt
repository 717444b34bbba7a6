/*
 * Reports a message interaction by POSTing the given JSON as UTF-8 to the push API's read endpoint
 * on a background thread. The outcome is then handed to the callback on the main thread. The
 * response body is kept in resultString so that onPostExecute can pass it along with the outcome.
 */
package eu.zalvania.lab.ntmwrapp.pushMessages

import android.os.AsyncTask
import android.util.Log
import eu.zalvania.lab.ntmwrapp.device.tasks.BaseTaskCallback
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class UserInteractionTask(private val parameters: JSONObject, private val baseTaskCallback: BaseTaskCallback) : AsyncTask<Void, Void, Boolean>() {

    private var resultString = ""

    override fun doInBackground(vararg params: Void?): Boolean {
        val address = URL("https://push-api.newsapp.example/api/v1/message/read")
        val httpsUrlConnection = address.openConnection() as HttpsURLConnection
        try {
            httpsUrlConnection.requestMethod = "POST"
            httpsUrlConnection.doInput = true
            httpsUrlConnection.doOutput = true
            httpsUrlConnection.readTimeout = 10000
            httpsUrlConnection.connectTimeout = 15000

            httpsUrlConnection.setRequestProperty("Content-Type", "application/json")
            httpsUrlConnection.outputStream.use {
                it.write(parameters.toString().toByteArray(Charset.forName("UTF-8")))
            }
            val responseCode = httpsUrlConnection.responseCode
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                resultString = httpsUrlConnection.inputStream.bufferedReader().use {
                    it.readText()
                }
                Log.d("PUSH NOTICE CLICK:", resultString)
                // Success requires HTTP 200 with an empty body. A non-empty body is logged, kept
                // for the callback and reported as false.
                return resultString == ""
            }
        } catch (e : Exception) {
            e.printStackTrace()
        } finally {
            httpsUrlConnection.disconnect()
        }
        // Any non-200 code and any thrown exception end here with false, leaving resultString
        // empty.
        return false
    }

    override fun onPostExecute(successful: Boolean?) {
        successful?.let {
            Log.d("Push notice click sent", successful.toString())
            baseTaskCallback.onFinished(successful, resultString)
        }
    }
}
