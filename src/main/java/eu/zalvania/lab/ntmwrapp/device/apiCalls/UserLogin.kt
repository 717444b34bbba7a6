package eu.zalvania.lab.ntmwrapp.device.apiCalls

import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

/**
 * Contains all necessary fields which is then converted to json in order to send them to the
 * server
 */
class UserLogin(userToken: String, sharedPreferences: SharedPreferences) : AbstractApiCall(sharedPreferences) {
    private val identifier: String?
    val userToken: String
    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("identifier", identifier)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    val identifierURL: String
        get() = "https://crm-api.publisher.example/api/v1/devices/" + identifier + "/login"

    init {
        this.userToken = userToken
        // An empty identifier yields a login URL of "devices//login".
        identifier = sharedPreferences.getString("identifier", "") // get saved data from the local DB
    }
}
