/*
 * Supplies a no-argument callback that does nothing when it is invoked.
 */
package cloud.miridex.lume

internal object SessionControlFlowNoAction : () -> Unit {
    override fun invoke() {}
}
