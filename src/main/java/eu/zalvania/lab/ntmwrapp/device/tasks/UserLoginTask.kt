/*
 * Sends a UserLogin as a JSON PUT with a bearer token to its identifierURL on a background thread,
 * and reports only success or failure to the callback. Success requires HTTP 200 and a non-empty
 * reply. The reply is read into resultString, but onPostExecute passes an empty string instead.
 */
package eu.zalvania.lab.ntmwrapp.device.tasks

import android.os.AsyncTask
import eu.zalvania.lab.ntmwrapp.device.apiCalls.UserLogin
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class UserLoginTask(private val baseTaskCallback: BaseTaskCallback) :
    AsyncTask<UserLogin, Void, Boolean>() {

    private var resultString: String = ""

    override fun doInBackground(vararg params: UserLogin): Boolean {
        val login: UserLogin = params[0]
        val json: JSONObject = login.toJson()

        val urlConnection = URL(login.identifierURL).openConnection() as HttpsURLConnection
        urlConnection.let {
            try {
                it.requestMethod = "PUT"
                it.doInput = true
                it.doOutput = true
                it.readTimeout = 10000
                it.connectTimeout = 15000
                // The token goes in the Bearer Authorization header, so a userToken of abc sends
                // "Bearer abc".
                it.setRequestProperty("Authorization", "Bearer ${login.userToken}")
                it.setRequestProperty("Content-Type", "application/json")

                val jsonString: String = json.toString()
                with(it.outputStream) {
                    write(jsonString.toByteArray(Charset.forName("UTF-8")))
                }

                // A 200 with an empty body still counts as failure.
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
            // Callers receive only the flag; the reply text is not forwarded.
            baseTaskCallback.onFinished(result, "")
    }
}
