package eu.zalvania.lab.ntmwrapp.device.apiCalls

import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

/**
 * Contains all necessary fields which are converted into a json-object in order to send them to the
 * server
 */
class DeviceUpdate(sharedPreferences: SharedPreferences, private val deviceToken: String) : AbstractApiCall(
    sharedPreferences
) {
    private val TAG = "DeviceUpdate"
    private val identifier: String?
    override fun toJson(): JSONObject {
        // convert these to a json object in order to send them to the server
        val json = JSONObject()
        try {
            json.put("token", deviceToken)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * With an empty stored identifier this ends in "devices/", which is why TokenUpdater only
     * builds this when an identifier exists.
     */
    val identifierURL: String
        get() = "https://crm-api.publisher.example/api/v1/devices/" + identifier

    init {
        // Read once at construction, so the URL uses the identifier stored when this object was
        // built, not one saved later.
        identifier = sharedPreferences.getString("identifier", "")
    }
}
