package cloud.miridex.lume

/**
 * Ouvre l'appairage d'un PC.
 */
class OpenPairingAction(
    private val activity: MainActivity,
) : () -> Unit {

    /**
     * Only delegates to the activity; this class keeps no state.
     */
    override fun invoke() {
        activity.ouvrirAppairage()
    }
}
