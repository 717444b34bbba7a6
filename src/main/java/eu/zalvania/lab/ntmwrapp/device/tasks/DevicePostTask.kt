/*
 * Sends a DevicePost as a JSON POST over HTTPS on a background thread and reports back to the
 * callback on the main thread. doInBackground writes the body and, on HTTP 200, stores the reply
 * in resultString. onPostExecute then passes the returned flag and that text on. Only a 200 with a
 * non-empty body counts as success.
 */
package eu.zalvania.lab.ntmwrapp.device.tasks

import android.os.AsyncTask
import eu.zalvania.lab.ntmwrapp.device.apiCalls.DevicePost
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class DevicePostTask(private val baseTaskCallback: BaseTaskCallback) :
    AsyncTask<DevicePost, Void, Boolean>() {

    /**
     * Carries the reply body from doInBackground to onPostExecute; it stays empty unless the
     * status was 200.
     */
    private var resultString: String = ""

    override fun doInBackground(vararg params: DevicePost): Boolean {
        // Only the first argument is sent; execute must be given at least one.
        val post: DevicePost = params[0]
        val json: JSONObject = post.toJson()

        val urlConnection = URL(post.url).openConnection() as HttpsURLConnection
        urlConnection.let {
            try {
                it.requestMethod = "POST"
                it.doInput = true
                it.doOutput = true
                it.readTimeout = 10000
                it.connectTimeout = 15000
                it.setRequestProperty("Content-Type", "application/json")

                val jsonString: String = json.toString()
                it.outputStream.use { s ->
                    s.write(jsonString.toByteArray(Charset.forName("UTF-8")))
                }

                // Any other code, such as 201 or 404, returns false with an empty result.
                if (it.responseCode == HttpsURLConnection.HTTP_OK) {
                    resultString = it.inputStream.bufferedReader().use { s -> s.readText() }

                    if (resultString.isNotEmpty())
                        return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every path through the try, including the early return of true.
                it.disconnect()
            }
        }
        return false
    }

    override fun onPostExecute(result: Boolean?){
        if(result != null)
            baseTaskCallback.onFinished(result, resultString)
    }

}
