/*
 * Opens the remote keyboard through the activity when this callback runs.
 */
package cloud.miridex.lume

class OuvrirClavierDistant(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirClavierDistant()
}
