package cloud.miridex.lume

/** Compte connecté et génération de connexion pour le contrôleur hôte, ou null hors connexion. */
internal class FriendsHostPairingProvider(private val activity: MainActivity) :
    () -> Pair<String, Long>? {

    /**
     * Same rule as the guest provider: null when signed out.
     */
    override fun invoke(): Pair<String, Long>? = activity.cloud.takeIf { it.isLoggedIn }
        ?.let { it.email to activity.loginGeneration }
}
