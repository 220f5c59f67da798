/*
 * Wraps the app's preferences file with typed getters and setters; the file is looked up again on
 * every call. Missing keys read as null, false or 0, and every write goes through apply, which
 * returns before the data reaches disk.
 */
package app.deeplink

import android.content.Context
import android.content.SharedPreferences
import app.previewer.utils.PreviewerUtils

typealias PrefsHolder = PreferenceStore

// The app's one preference file.
object PreferenceStore {
    @JvmStatic
    val prefs: SharedPreferences
        get() = PreviewerUtils.getAppContext().let { it.getSharedPreferences(it.packageName + "_preferences", Context.MODE_PRIVATE) }

    @JvmStatic
    fun getString(key: String): String? = prefs.getString(key, null)

    @JvmStatic
    fun read(key: String): String? = getString(key)

    @JvmStatic
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    @JvmStatic
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    @JvmStatic
    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    @JvmStatic
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    @JvmStatic
    fun hasFlag(key: String): Boolean = getBoolean(key)

    /**
     * Flags can only be set to true here; remove clears one back to false.
     */
    @JvmStatic
    fun setFlag(key: String) = putBoolean(key, true)

    @JvmStatic
    fun remove(key: String) = prefs.edit().remove(key).apply()

    // The toggled state and when it expires (0: never).
    @JvmStatic
    fun saveState(enabled: Boolean, expiresAt: Long) {
        putBoolean("toggle_state", enabled)
        putLong("toggle_state_expiry", expiresAt)
    }
}
