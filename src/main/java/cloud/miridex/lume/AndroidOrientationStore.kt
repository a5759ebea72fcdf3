/*
 * Saves and loads the orientation mode as its storage id under one preferences key.
 */
package cloud.miridex.lume

import android.content.SharedPreferences

class AndroidOrientationStore(private val preferences: SharedPreferences) {
    fun load(): AndroidOrientationMode =
        AndroidOrientationMode.fromStorage(preferences.all[KEY] as? String)

    fun save(mode: AndroidOrientationMode) {
        preferences.edit().putString(KEY, mode.storageId).apply()
    }

    companion object {
        const val KEY = "display.orientation.v1"
    }
}
