/*
 * Closes the flow's form with true when the recovery-codes button is pressed.
 */
package cloud.miridex.lume

internal class CodesSavedAction(private val flow: ProAdminFlow) : () -> Unit {
    override fun invoke() {
        flow.form.close(true)
    }
}
