/*
 * Sends the user's login or logout state to the server through the matching task; on a successful,
 * non-empty reply it parses the reply into the call object and writes it to SharedPreferences.
 * Each call object reads the saved device data, including the identifier, when it is constructed.
 */
package eu.zalvania.lab.ntmwrapp.device

import android.content.SharedPreferences

import eu.zalvania.lab.ntmwrapp.device.apiCalls.UserLogin
import eu.zalvania.lab.ntmwrapp.device.apiCalls.UserLogout
import eu.zalvania.lab.ntmwrapp.device.tasks.BaseTaskCallback
import eu.zalvania.lab.ntmwrapp.device.tasks.UserLoginTask
import eu.zalvania.lab.ntmwrapp.device.tasks.UserLogoutTask

/**
 * used for changing user login/loggout status and updates them on the server
 */
class UserStatusUpdater {
    private val TAG = "userStatusUpdater"
    fun userLoggedIn(userToken: String, sharedPreferences: SharedPreferences) {
        val login = UserLogin(userToken, sharedPreferences)
        UserLoginTask(BaseTaskCallback { result, s ->
            if (result && s.length > 0) {
                // fromString must run before saveData, or the values loaded at construction are
                // written back unchanged.
                login.fromString(s)
                login.saveData()
            }
        }).execute(login)
    }

    fun userLoggedOut(sharedPreferences: SharedPreferences) {
        val logout = UserLogout(sharedPreferences)
        UserLogoutTask(BaseTaskCallback { result, s ->
            if (result && s.length > 0) {
                logout.fromString(s)
                logout.saveData()
            }
        }).execute(logout)
    }
}
