package cloud.miridex.lume

/** Handler d'entrée physique qui passe par l'envoi friend-aware de l'activité. */
internal class PhysicalInputHandler(private val activity: MainActivity) : (String) -> Boolean {
    /**
     * Returns whatever sendFriendAwareInput reports for this JSON input.
     */
    override fun invoke(json: String): Boolean = activity.sendFriendAwareInput(json)
}
