/*
 * Sends a DeviceUpdate as a JSON PUT to its identifierURL on a background thread, then gives the
 * callback the outcome on the main thread. The reply body is stored in resultString only when the
 * status is 200. The task reports success only if that body is non-empty. A caught exception or
 * any other status reports false along with whatever resultString holds, which is empty unless a
 * 200 reply was read.
 */
package eu.zalvania.lab.ntmwrapp.device.tasks

import android.os.AsyncTask
import eu.zalvania.lab.ntmwrapp.device.apiCalls.DeviceUpdate
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class DeviceUpdateTask(private val baseTaskCallback: BaseTaskCallback) :
    AsyncTask<DeviceUpdate, Void, Boolean>() {

    private var resultString: String = ""

    override fun doInBackground(vararg params: DeviceUpdate): Boolean {
        // Extra arguments are ignored; at least one is required.
        val update: DeviceUpdate = params[0]
        val json: JSONObject = update.toJson()

        val urlConnection = URL(update.identifierURL).openConnection() as HttpsURLConnection
        urlConnection.let {
            try {
                // PUT goes to the identifier URL, unlike DevicePostTask's POST to url.
                it.requestMethod = "PUT"
                it.doInput = true
                it.doOutput = true
                // Values are in milliseconds: a 10 s read timeout and a 15 s connect timeout.
                it.readTimeout = 10000
                it.connectTimeout = 15000
                it.setRequestProperty("Content-Type", "application/json")

                val jsonString: String = json.toString()
                with(it.outputStream) {
                    write(jsonString.toByteArray(Charset.forName("UTF-8")))
                }

                if (it.responseCode == HttpsURLConnection.HTTP_OK) {
                    resultString = it.inputStream.bufferedReader().use { s -> s.readText() }

                    if (resultString.isNotEmpty())
                        return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    override fun onPostExecute(result: Boolean?){
        if(result != null)
            baseTaskCallback.onFinished(result, resultString)
    }
}
