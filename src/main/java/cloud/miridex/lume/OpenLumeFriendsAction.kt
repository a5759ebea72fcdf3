package cloud.miridex.lume

/**
 * Action callback that delegates directly to the activity's ouvrirLumeFriends.
 */
internal class OpenLumeFriendsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.ouvrirLumeFriends()
}
