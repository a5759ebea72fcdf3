/*
 * Back-press callback that calls fermerProfils with true.
 */
package cloud.miridex.lume

internal class BackPressedCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.fermerProfils(true)
}
