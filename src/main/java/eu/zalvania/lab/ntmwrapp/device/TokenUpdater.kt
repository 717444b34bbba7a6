package eu.zalvania.lab.ntmwrapp.device

import android.content.SharedPreferences

import eu.zalvania.lab.ntmwrapp.device.apiCalls.DevicePost
import eu.zalvania.lab.ntmwrapp.device.apiCalls.DeviceUpdate
import eu.zalvania.lab.ntmwrapp.device.tasks.BaseTaskCallback
import eu.zalvania.lab.ntmwrapp.device.tasks.DevicePostTask
import eu.zalvania.lab.ntmwrapp.device.tasks.DeviceUpdateTask

/**
 * Checks if the device already has an entry in the database and chooses the appropriate update
 * function;
 * fromScratch or update
 */
class TokenUpdater {
    private val TAG = "TokenUpdater"
    fun updateToken(sharedPreferences: SharedPreferences, token: String) {
        // An empty or missing identifier means the server has never assigned one, so the device
        // must be registered first; any stored identifier routes to an update of the existing
        // entry.
        if (sharedPreferences.getString("identifier", "") == "") {
            fromScratch(DevicePost(sharedPreferences, token))
        } else {
            update(DeviceUpdate(sharedPreferences, token))
        }
    }

    // functions for updating the token

    /**
     * Parses the json-string that the server sends back after the initial token send, and then
     * inserts the data into the SharedPreferences table(s)
     */
    private fun fromScratch(newDeviceToken: DevicePost) {
        // The callback only parses and saves when the task reports success and a non-empty body,
        // so a failed post leaves the identifier empty and the next call retries registration.
        DevicePostTask(BaseTaskCallback { result, s ->
            if (result && s.length > 0) {
                newDeviceToken.fromString(s)
                newDeviceToken.saveData()
            }
        }).execute(newDeviceToken)
    }

    /**
     * Parses the json-string that the server sends back after the token update, and then
     * inserts the data into the SharedPreferences table(s)
     */
    private fun update(updateDeviceToken: DeviceUpdate) {
        // Same guard as the post: a failed or empty response keeps the old stored values
        // untouched.
        DeviceUpdateTask(BaseTaskCallback { result, s ->
            if (result && s.length > 0) {
                updateDeviceToken.fromString(s)
                updateDeviceToken.saveData()
            }
        }).execute(updateDeviceToken)
    }
}
