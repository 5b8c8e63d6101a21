/*
 * Wraps the app's private SharedPreferences file, named after the app_name string, with
 * index-style get and set for string values.
 */
package pl.p88.ewidencja.helpers

import android.content.Context
import android.content.SharedPreferences

import pl.p88.ewidencja.R

class PrefsHelper(context: Context) {
    private val name: String = context.getString(R.string.app_name)
    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val editor: SharedPreferences.Editor = prefs.edit()

    operator fun get(key: String, def: String?): String? {
        return prefs.getString(key, def)
    }

    operator fun set(key: String, value: String) {
        editor.putString(key, value)
        // commit writes synchronously, so the value is stored when set returns.
        editor.commit()
    }

}
