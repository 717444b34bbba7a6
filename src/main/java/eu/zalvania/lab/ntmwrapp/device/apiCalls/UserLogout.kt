package eu.zalvania.lab.ntmwrapp.device.apiCalls

import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

/**
 * Contains all necessary fields which is then converted into a json-object in order to send them to
 * the server
 */
class UserLogout(sharedPreferences: SharedPreferences) : AbstractApiCall(sharedPreferences) {
    private val identifier: String?
    private val userID: Int
    override fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("identifier", identifier)
            json.put("userID", userID)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    val identifierURL: String
        get() = "https://crm-api.publisher.example/api/v1/devices/" + identifier + "/logout"

    init {
        // Read separately from the base class, which keeps its own private copy of the same stored
        // value.
        identifier = sharedPreferences.getString("identifier", "")
        // 0 when no user was saved, so the request then carries userID 0.
        userID = sharedPreferences.getInt("userID", 0)
    }
}
