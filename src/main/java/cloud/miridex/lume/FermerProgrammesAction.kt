package cloud.miridex.lume

/**
 * Closing through this callback always passes confirmationRequise = true.
 */
private class FermerProgrammesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.fermerProgrammes(confirmationRequise = true)
    }
}
