package cloud.miridex.lume

/** Envoie l'état de la manette en tenant compte des règles Lume Friends. */
internal class GamepadSnapshotHandler(
    private val activity: MainActivity
) : (GamepadSnapshot) -> Boolean {

    override fun invoke(snapshot: GamepadSnapshot): Boolean {
        // The result comes straight from sendFriendAwareGamepad, unchanged.
        return activity.sendFriendAwareGamepad(snapshot)
    }
}
