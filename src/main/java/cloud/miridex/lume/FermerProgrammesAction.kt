/*
 * Parameterless callback that calls MainActivity.fermerProgrammes with confirmationRequise set to
 * true.
 */
package cloud.miridex.lume

internal class FermerProgrammesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.fermerProgrammes(confirmationRequise = true)
    }
}
