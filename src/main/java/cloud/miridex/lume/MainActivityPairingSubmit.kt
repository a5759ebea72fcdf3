/*
 * Forwards the entered code and name to soumettreAssociation.
 */
package cloud.miridex.lume

internal class MainActivityPairingSubmit(private val activity: MainActivity) : (String, String) -> Unit {
    override fun invoke(code: String, name: String) = activity.soumettreAssociation(code, name)
}
