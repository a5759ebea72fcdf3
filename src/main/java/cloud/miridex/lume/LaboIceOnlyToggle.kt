/*
 * Stores the lab ICE-only discovery switch in preferences, then shows a restart reminder toast and
 * logs the new value.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import android.widget.Toast

internal class LaboIceOnlyToggle(
    private val audioPrefs: SharedPreferences,
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // Politique de découverte ICE, prise en compte au prochain lancement.
        audioPrefs.edit().putBoolean("discovery_ice_only", isChecked).apply()
        // The toast only informs the user; nothing here reapplies the policy to the running
        // session.
        Toast.makeText(
            activity,
            "Redémarre Lume pour appliquer la politique ICE.",
            Toast.LENGTH_LONG
        ).show()
        DiagLog.add("discovery-ice-only: préférence Labo=$isChecked (redémarrage requis)")
    }
}
