/*
 * This callback closes the settings panel on the activity.
 */
package cloud.miridex.lume

internal class MainActivityFermerReglages(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.fermerReglages()
}
