package cloud.miridex.lume

/**
 * Ouvre Lume Friends.
 */
class OpenLumeFriendsAction(
    private val activity: MainActivity,
) : () -> Unit {

    /**
     * Only delegates to the activity; this class keeps no state.
     */
    override fun invoke() {
        activity.ouvrirLumeFriends()
    }
}
