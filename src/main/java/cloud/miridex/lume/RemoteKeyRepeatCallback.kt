package cloud.miridex.lume

/** Envoie chaque répétition de touche à l'hôte. */
internal class RemoteKeyRepeatCallback(private val activity: MainActivity) : Function2<String, String, Unit> {
    override fun invoke(touche: String, action: String) {
        // Failed sends are ignored here, unlike the secondary click's toast.
        activity.sendFriendAwareInput(DesktopTouchContract.key(touche, action))
    }
}
