/*
 * Keeps the sync configuration and the last-sync record in a private SharedPreferences file. Each
 * property reads its key on every get and writes it on every set. Nothing is cached, so separate
 * instances see the same values. Missing keys return defaults: empty strings, false, 1 hour, time
 * 0 and "Never synced".
 */
package net.ixnotix.erasmussync

import android.content.Context
import androidx.core.content.edit

// ─── Settings ─────────────────────────────────────────────────────────────────

class SettingsManager(context: Context) {

    private val prefs = context.getSharedPreferences("erasmussync_prefs", Context.MODE_PRIVATE)

    /**
     * Changing any key string leaves values stored under the old key unreadable.
     */
    companion object {
        private const val KEY_SERVER_URL    = "server_url"
        private const val KEY_USERNAME      = "username"
        private const val KEY_PASSWORD      = "password"
        private const val KEY_LOCAL_FOLDER  = "local_folder"
        private const val KEY_AUTO_SYNC     = "auto_sync"
        private const val KEY_SYNC_INTERVAL = "sync_interval_hours"
        private const val KEY_LAST_SYNC     = "last_sync_time"
        private const val KEY_LAST_STATUS   = "last_sync_status"
    }

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "") ?: ""
        set(v) = prefs.edit { putString(KEY_SERVER_URL, v.trimEnd('/')) }

    var username: String
        get() = prefs.getString(KEY_USERNAME, "") ?: ""
        set(v) = prefs.edit { putString(KEY_USERNAME, v) }

    var password: String
        get() = prefs.getString(KEY_PASSWORD, "") ?: ""
        set(v) = prefs.edit { putString(KEY_PASSWORD, v) }

    var localFolder: String
        get() = prefs.getString(KEY_LOCAL_FOLDER, "") ?: ""
        set(v) = prefs.edit { putString(KEY_LOCAL_FOLDER, v) }

    var autoSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SYNC, false)
        set(v) = prefs.edit { putBoolean(KEY_AUTO_SYNC, v) }

    var syncIntervalHours: Int
        get() = prefs.getInt(KEY_SYNC_INTERVAL, 1)
        set(v) = prefs.edit { putInt(KEY_SYNC_INTERVAL, v) }

    var lastSyncTime: Long
        get() = prefs.getLong(KEY_LAST_SYNC, 0L)
        set(v) = prefs.edit { putLong(KEY_LAST_SYNC, v) }

    var lastSyncStatus: String
        get() = prefs.getString(KEY_LAST_STATUS, "Never synced") ?: "Never synced"
        set(v) = prefs.edit { putString(KEY_LAST_STATUS, v) }

    /**
     * Each call re-reads all four keys. Auto-sync and the sync interval are not required.
     */
    fun isConfigured() =
        serverUrl.isNotEmpty() && username.isNotEmpty() &&
        password.isNotEmpty()  && localFolder.isNotEmpty()
}
