/*
 * Reopens the audio settings section, but shows a short toast instead while an audio change is
 * pending or a switch is running.
 */
package cloud.miridex.lume

import android.widget.Toast

class ActualiserAudio(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Either condition alone blocks the refresh.
        if (activity.audioChange.pending != null || activity.basculeEnCours) {
            Toast.makeText(
                activity,
                "Attends le résultat du changement audio avant d’actualiser.",
                Toast.LENGTH_SHORT,
            ).show()
        } else activity.ouvrirReglages(SettingsSection.AUDIO)
    }
}
