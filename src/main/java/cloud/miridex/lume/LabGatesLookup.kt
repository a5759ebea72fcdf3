package cloud.miridex.lume

import android.content.SharedPreferences

/**
 * Returns the stored flag, or the default when the key is missing or not stored as a Boolean.
 */
internal class LabGatesLookup(private val labPrefs: SharedPreferences) : (String, Boolean) -> Boolean {
    override fun invoke(flag: String, defaut: Boolean): Boolean = (labPrefs.all[flag] as? Boolean) ?: defaut
}
