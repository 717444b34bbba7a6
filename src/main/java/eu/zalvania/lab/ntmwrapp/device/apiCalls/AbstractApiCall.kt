package eu.zalvania.lab.ntmwrapp.device.apiCalls

import android.content.SharedPreferences

import org.json.JSONException
import org.json.JSONObject

/**
 * this is an abstract which is used for the device token in order to parse it into a json form and
 * vice versa
 */
abstract class AbstractApiCall(sharedPreferences: SharedPreferences) {
    private var sharedPreferences: SharedPreferences
    /**
     * Defaults to 3, matching the fallback read in init when no statusID was stored.
     */
    private var statusID = 3
    private val deviceTypeID = 1
    private var id: Int
    private var identifier: String?
    private var deviceToken: String?
    private var userID: Int
    private var clientID: Int
    private var created: String?
    private var modified: String?
    fun saveData() {
        // Writes every field in one batch; apply commits asynchronously, so a read right after may
        // still see old values.
        val editor = sharedPreferences.edit()
        editor.putInt("id", id)
        editor.putString("identifier", identifier)
        editor.putString("deviceToken", deviceToken)
        editor.putInt("userID", userID)
        editor.putInt("clientID", clientID)
        editor.putString("created", created)
        editor.putString("modified", modified)
        editor.putInt("statusID", statusID)
        editor.putInt("deviceTypeID", deviceTypeID)
        editor.apply()
    }

    abstract fun toJson(): JSONObject // must be implemented in the subclasses

    /**
     * parses the json-string into the variables in this class in order to be able to add them to
     * the SharedPreferences table(s)
     */
    fun fromString(string: String) {
        try {
            val json = JSONObject(string)
            id = json.optInt("id")
            identifier = json.optString("identifier")
            deviceToken = json.optString("token")
            // A missing userID is stored as 0, the same default init uses when nothing was saved.
            userID = if (json.opt("userID") == null) 0 else json.optInt("userID")
            clientID = json.optInt("clientID")
            created = json.optString("created")
            modified = json.optString("modified")
            // A key absent from the response becomes 0 or an empty string here, overwriting any
            // stored value.
            statusID = json.optInt("statusID")
        } catch (e: JSONException) {
            // On malformed JSON the fields already assigned keep their new values and the rest
            // keep those loaded in init, so saveData may then write a mix.
            e.printStackTrace()
        }
    }

    /**
     * Every subclass starts from the stored values, so saveData after a failed parse writes back
     * what was already there.
     */
    init {
        this.sharedPreferences = sharedPreferences
        // get all saved data from the local DB
        id = sharedPreferences.getInt("id", 0)
        identifier = this.sharedPreferences.getString("identifier", "")
        deviceToken = this.sharedPreferences.getString("deviceToken", "")
        userID = this.sharedPreferences.getInt("userID", 0)
        clientID = this.sharedPreferences.getInt("clientID", 0)
        created = this.sharedPreferences.getString("created", "")
        modified = this.sharedPreferences.getString("modified", "")
        statusID = this.sharedPreferences.getInt("statusID", 3)
    }
}
