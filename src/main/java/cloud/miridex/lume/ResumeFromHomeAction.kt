/*
 * Zero-argument callback that only forwards to the activity's reprendreDepuisAccueil method.
 */
package cloud.miridex.lume

/**
 * Reprise depuis l'accueil.
 */
class ResumeFromHomeAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.reprendreDepuisAccueil()
    }
}
