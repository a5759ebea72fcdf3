/*
 * Saves the lab session-refresh switch to preferences, then shows a restart reminder and logs the
 * new value.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import android.widget.Toast

internal class LaboSessionRefreshToggle(
    private val audioPrefs: SharedPreferences,
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // Prise en compte au prochain lancement.
        audioPrefs.edit().putBoolean("session_refresh", isChecked).apply()
        Toast.makeText(
            activity,
            "Redémarre Lume pour appliquer le renouvellement de session.",
            Toast.LENGTH_LONG
        ).show()
        // The log line records the choice even though the running session is left unchanged.
        DiagLog.add("session-refresh: préférence Labo=$isChecked (redémarrage requis)")
    }
}
