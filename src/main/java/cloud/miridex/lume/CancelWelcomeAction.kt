/*
 * Callback that calls the activity's annulerConnexionAccueil.
 */
package cloud.miridex.lume

internal class CancelWelcomeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.annulerConnexionAccueil()
}
