/*
 * Parameterless callback that abandons the current action session and revokes its request.
 */
package cloud.miridex.lume

internal class AbandonnerActionSessionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.abandonnerActionSession(revoquerDemande = true)
    }
}
