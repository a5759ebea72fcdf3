/*
 * Callback that calls the activity's ouvrirAideConnexion.
 */
package cloud.miridex.lume

internal class HelpConnexionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirAideConnexion()
}
