/*
 * Creates a new SessionActionRunner on each call, bound to the activity's lifecycleScope.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class RunningCommandsRunnerFactory(private val activity: MainActivity) : () -> SessionActionRunner {
    override fun invoke(): SessionActionRunner = SessionActionRunner(activity.lifecycleScope)
}
