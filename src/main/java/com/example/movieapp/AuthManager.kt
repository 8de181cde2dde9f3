/*
 * Stores the login token, user name, subscription flag and end date, and a device ID in one
 * private SharedPreferences file. Every accessor except getDeviceId reads the lateinit prefs
 * directly, so init must run first or those calls throw.
 */
package com.example.movieapp

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object AuthManager {

    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_HAS_SUBSCRIPTION = "has_subscription"
    private const val KEY_SUB_END_DATE = "sub_end_date"
    private const val KEY_DEVICE_ID = "device_id"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Only the first call opens the file; later calls do nothing.
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    // এই prefs initialised হয়ে আছে কিনা তা ensure করে, না হলে নিজেই init করে নেয়
    private fun getPrefs(context: Context): SharedPreferences {
        if (!::prefs.isInitialized) {
            init(context)
        }
        return prefs
    }

    fun saveAuth(token: String, userName: String, hasSubscription: Boolean) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_NAME, userName)
            .putBoolean(KEY_HAS_SUBSCRIPTION, hasSubscription)
            .apply()
    }

    /**
     * An empty stored token counts as absent, so isLoggedIn is false for both a missing and an
     * empty token.
     */
    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() }

    // persistent stable device ID
    fun getDeviceId(context: Context): String {
        val p = getPrefs(context)
        var id = p.getString(KEY_DEVICE_ID, null)
        // The ID is created once and survives logout, since logout never removes this key.
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    fun getUserName(): String = prefs.getString(KEY_USER_NAME, "") ?: ""

    fun isLoggedIn(): Boolean = getToken() != null

    fun hasSubscription(): Boolean = prefs.getBoolean(KEY_HAS_SUBSCRIPTION, false)

    /**
     * A null endDate is stored as an empty string, which getSubEndDate returns the same way as a
     * missing value.
     */
    fun updateSubscription(has: Boolean, endDate: String? = null) {
        prefs.edit()
            .putBoolean(KEY_HAS_SUBSCRIPTION, has)
            .putString(KEY_SUB_END_DATE, endDate ?: "")
            .apply()
    }

    fun getSubEndDate(): String = prefs.getString(KEY_SUB_END_DATE, "") ?: ""

    /**
     * Clears every auth key but keeps the device ID.
     */
    fun logout() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_NAME)
            .remove(KEY_HAS_SUBSCRIPTION)
            .remove(KEY_SUB_END_DATE)
            .apply()
    }
}
