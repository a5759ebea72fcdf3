package cloud.miridex.lume

/**
 * Keeps only the activity; each invocation calls chargerProgrammes again.
 */
private class ChargerProgrammesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.chargerProgrammes()
    }
}
