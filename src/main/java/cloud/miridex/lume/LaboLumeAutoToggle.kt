package cloud.miridex.lume

import android.content.SharedPreferences
import android.widget.Toast

internal class LaboLumeAutoToggle(
    private val activity: MainActivity,
    private val audioPrefs: SharedPreferences
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        // La requête active prend la valeur pour la prochaine connexion, le
        // gate de la session en cours est posé tout de suite.
        activity.activeCompatibilityRequest =
            activity.activeCompatibilityRequest?.let {
                it.copy(streaming = it.streaming.copy(lumeAuto = isChecked))
            }
        audioPrefs.edit().putBoolean("lume_auto", isChecked).apply()
        val session = activity.session
        // Unlike the other Labo toggles, a live session gets the gate at once. Without a session,
        // only the preference and the request change.
        if (session != null) {
            session.lumeAutoEnabled = isChecked
        }
        DiagLog.add("lume-auto: gate Labo=$isChecked (prochaine connexion)")
        Toast.makeText(
            activity,
            "Applique a la prochaine connexion. Aucune preuve n'est creee automatiquement.",
            Toast.LENGTH_LONG
        ).show()
    }
}
