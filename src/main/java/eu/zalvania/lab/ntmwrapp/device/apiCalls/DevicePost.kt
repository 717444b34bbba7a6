package eu.zalvania.lab.ntmwrapp.device.apiCalls

import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

/**
 * Contains all necessary fields which are converted into a json-object in order to send them to the
 * server
 * This is used in order to add a new device to the database
 */
class DevicePost(sharedPreferences: SharedPreferences, private val deviceToken: String) : AbstractApiCall(
    sharedPreferences
) {
    private val TAG = "DevicePost"
    /**
     * Shadows the private field of the same name in the base class; only this copy goes into the
     * request body.
     */
    private val deviceTypeID = 1
    override fun toJson(): JSONObject {
        // convert these to a json object in order to send them to the server
        val json = JSONObject()
        try {
            json.put("token", deviceToken)
            // Sent only on first registration; updates send the token alone.
            json.put("clientName", "www.newspaper.example")
            json.put("deviceTypeID", deviceTypeID)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    val url: String
        get() = "https://crm-api.publisher.example/api/v1/devices"
}
