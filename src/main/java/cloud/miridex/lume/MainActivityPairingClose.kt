/*
 * Closes pairing with retourGestion set, unlike the dismiss callback.
 */
package cloud.miridex.lume

internal class MainActivityPairingClose(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.fermerAssociation(retourGestion = true)
}
