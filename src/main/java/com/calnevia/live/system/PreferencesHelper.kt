/*
 * Keeps app settings in one SharedPreferences instance, created on first use. Writes go through
 * put, which batches several keys into one asynchronous apply, or through putBoolean. Reads return
 * null or false when a key is absent. getAbFlags parses the JSON stored under
 * KEY_AB_TESTING_CONFIGS into ABFlags.
 */
package com.calnevia.live.system

import android.content.SharedPreferences
import androidx.core.content.edit
import com.calnevia.live.customization.ABFlags
import com.calnevia.live.utils.gson

object PreferencesHelper {
    const val KEY_DEVICE_UID = "com.calnevia.live.KEY_DEVICE_UID"
    const val KEY_AB_TESTING_CONFIGS = "com.calnevia.live.KEY_AB_TESTING_CONFIGS"
    const val KEY_DISABLE_EXYNOS_ENCODER = "com.calnevia.live.KEY_DISABLE_EXYNOS_ENCODER"

    const val KEY_DEVICE_LICENSE_ID = "com.calnevia.live.KEY_DEVICE_LICENSE_ID"

    const val KEY_DEVICE_HAS_CAMERA_ERROR_FATAL_DEVICE = "com.calnevia.live.KEY_FATAL_DEVICE"

    const val KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED = "com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED"

    /**
     * All pairs share one editor, so the single apply at the end commits them together; a null
     * value removes its key instead of storing it.
     */
    fun put(vararg keyValues: Pair<String, Any?>) {
        val editor = preferences.edit()
        keyValues.forEach { (key, value) ->
            if (value == null) {
                editor.remove(key)
            } else {
                // Only String, Long and Boolean values are written; a value of any other type
                // leaves its key untouched.
                when (value) {
                    is String -> editor.putString(key, value)
                    is Long -> editor.putLong(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                }
            }
        }
        editor.apply()
    }

    /**
     * When the key is absent, getString yields null and Gson returns null for null input, so the
     * result is null.
     */
    fun getAbFlags(): ABFlags? =
        gson.fromJson(getString(KEY_AB_TESTING_CONFIGS), ABFlags::class.java)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit {
            putBoolean(key, value)
        }
    }

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    /**
     * Built by createPreferences on the first access from any method above.
     */
    private val preferences: SharedPreferences by lazy {
        createPreferences()
    }
}
