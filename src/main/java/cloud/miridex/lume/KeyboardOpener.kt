/*
 * Callback that calls the activity's ouvrirClavierDistant.
 */
package cloud.miridex.lume

internal class KeyboardOpener(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirClavierDistant()
}
