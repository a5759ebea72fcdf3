/*
 * Creates a fresh SessionControlFlow on every call, from the activity and its lifecycleScope.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class SessionControlFlowFactory(private val activity: MainActivity) : () -> SessionControlFlow {
    override fun invoke(): SessionControlFlow = SessionControlFlow(activity, activity.lifecycleScope)
}
