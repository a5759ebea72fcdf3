package cloud.miridex.lume

/**
 * Action callback that delegates directly to the activity's ouvrirAppairage.
 */
internal class OpenPairingAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirAppairage()
}
