/*
 * Checks that the intent targets this device and that the inventory check passes, then leaves the
 * current screen before launching.
 */
package cloud.miridex.lume

/**
 * Validation d'une intention de lancement personnel puis ouverture de session.
 */
class PersonalLaunchHandler(
    private val activity: MainActivity,
) : (CloudDevice, PersonalLaunch) -> Unit {

    override fun invoke(device: CloudDevice, intent: PersonalLaunch) {
        if (device.id != intent.hostId || !activity.verifierInventairePersonnel(device)) return
        // The label uses the app name first, then the second-screen flag, then the PC itself.
        val objective = intent.appName ?: if (intent.secondScreen) "un second écran" else "ce PC"
        activity.quitterAvantAction("Ouvrir $objective sur ${device.name}") {
            activity.demarrerLancementPersonnel(intent)
        }
    }
}
