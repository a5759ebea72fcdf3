package cloud.miridex.lume

/** Compte connecté et génération de connexion pour le flux invité, ou null hors connexion. */
internal class FriendsGuestPairingProvider(private val activity: MainActivity) :
    () -> Pair<String, Long>? {

    /**
     * Null when signed out; otherwise the email paired with loginGeneration.
     */
    override fun invoke(): Pair<String, Long>? = activity.cloud.takeIf { it.isLoggedIn }
        ?.let { it.email to activity.loginGeneration }
}
