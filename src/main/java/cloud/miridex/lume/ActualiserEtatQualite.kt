/*
 * Forwards each call to the activity's quality-state refresh as a no-argument callback.
 */
package cloud.miridex.lume

class ActualiserEtatQualite(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.actualiserEtatQualite()
}
