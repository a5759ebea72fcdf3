/*
 * Closes pairing using the default arguments of fermerAssociation.
 */
package cloud.miridex.lume

internal class MainActivityPairingDismiss(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.fermerAssociation()
}
