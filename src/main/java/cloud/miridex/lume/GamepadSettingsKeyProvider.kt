package cloud.miridex.lume

/** Contexte des réglages manette : compte, génération de connexion, session et portée. */
internal class GamepadSettingsKeyProvider(
    private val activity: MainActivity
) : () -> List<Any?> {

    /**
     * Lists compare element by element, so a change in any of these five values gives a different
     * key.
     */
    override fun invoke(): List<Any?> = listOf(
        activity.cloud.email,
        activity.loginGeneration,
        activity.session,
        activity.sessionUiGeneration,
        activity.sessionPreferenceScope
    )
}
