/*
 * Stores the settings named by the Setting enum as strings in PrefsHelper, keyed by each
 * constant's name. Loading returns an entry for every constant, with null where nothing was saved.
 */
package pl.p88.ewidencja.helpers

import android.content.Context
import android.util.ArrayMap

class SettingsHelper(private val context: Context) {
    fun saveSettings(settings: ArrayMap<Setting, String>) {
        for ((key, value) in settings) {
            // Each entry creates a new PrefsHelper and commits on its own.
            PrefsHelper(context)[key.name] = value
        }
    }

    fun saveSetting(key: Setting, value: String) {
        PrefsHelper(context)[key.name] = value
    }

    fun loadSettings(): ArrayMap<Setting, String?> {
        val items = ArrayMap<Setting, String?>()
        for (key in Setting.values()) {
            val value = PrefsHelper(context).get(key.name, null)
            items[key] = value
        }
        return items
    }

    fun loadSetting(key: Setting): String? {
        return PrefsHelper(context).get(key.name, null)
    }

    enum class Setting {
        ADDRESS, LOGIN, PASSWORD, DATABASE, PORT, JK, CAMERA, USERNAME, LICENSE, KEY
    }

}
