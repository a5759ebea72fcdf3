package cloud.miridex.lume

/** Ouvre les réglages de manette après avoir masqué les contrôles tactiles. */
internal class SettingsGamepadCallback(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        // Touch controls are hidden and the tester disarmed before the panel opens.
        activity.masquerControlesTactiles()
        // Le testeur de manette est désarmé avant l'ouverture du panneau.
        activity.testeurManette.desarmer()
        activity.gamepadSettings.open()
    }
}
