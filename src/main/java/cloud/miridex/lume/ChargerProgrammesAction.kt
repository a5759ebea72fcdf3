/*
 * Parameterless callback that forwards each invocation to MainActivity.chargerProgrammes.
 */
package cloud.miridex.lume

internal class ChargerProgrammesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.chargerProgrammes()
    }
}
