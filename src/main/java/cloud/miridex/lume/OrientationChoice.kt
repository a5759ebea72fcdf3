/*
 * Saves the chosen orientation mode, makes it current, reapplies orientation for the current
 * session state and logs the choice.
 */
package cloud.miridex.lume

class OrientationChoice(private val activity: MainActivity) : (AndroidOrientationMode) -> Unit {
    override fun invoke(mode: AndroidOrientationMode) {
        activity.orientationStore.save(mode)
        activity.orientationMode = mode
        // Reapplies orientation at once with the current session flag.
        activity.orientationPourSession(activity.orientationSessionActive)
        DiagLog.add("orientation: choix=${mode.storageId}, session=${activity.orientationSessionActive}")
    }
}
