/*
 * Bootstrap action that leaves local startup through quitterDemarrageLocal.
 */
package cloud.miridex.lume

internal class BootstrapQuitLocalAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.quitterDemarrageLocal()
}
