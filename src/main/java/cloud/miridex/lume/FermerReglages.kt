/*
 * Closes the settings through the activity whenever this callback runs.
 */
package cloud.miridex.lume

class FermerReglages(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.fermerReglages()
}
