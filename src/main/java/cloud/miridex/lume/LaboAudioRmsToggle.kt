/*
 * Saves the lab audio RMS diagnostic switch to preferences and tells the user, through a toast and
 * a log line, that a restart applies it.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import android.widget.Toast

internal class LaboAudioRmsToggle(
    private val audioPrefs: SharedPreferences,
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // La préférence n'est prise en compte qu'au prochain lancement.
        audioPrefs.edit().putBoolean("audio_rms_diag", isChecked).apply()
        // In a debug build, switching it off gets a note that RMS stays active there.
        val message = when {
            activity.estBuildDebug() && !isChecked ->
                "Le RMS reste actif dans cette compilation debug."
            else -> "Redémarre Lume pour appliquer le diagnostic audio."
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        DiagLog.add("audio-rms: préférence Labo=$isChecked (redémarrage requis)")
    }
}
