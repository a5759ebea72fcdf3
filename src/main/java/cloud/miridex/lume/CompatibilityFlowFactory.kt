/*
 * Builds a new CompatibilityFlow for the activity on each invocation.
 */
package cloud.miridex.lume

internal class CompatibilityFlowFactory(
    private val activity: MainActivity,
) : () -> CompatibilityFlow {
    override fun invoke(): CompatibilityFlow = CompatibilityFlow(activity)
}
