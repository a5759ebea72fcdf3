/*
 * Callback that just forwards to the activity's lancerCampagneLatenceNative.
 */
package cloud.miridex.lume

class ProposerPacerLaboAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.lancerCampagneLatenceNative()
    }
}
