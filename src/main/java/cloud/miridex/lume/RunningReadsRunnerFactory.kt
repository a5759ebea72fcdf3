/*
 * Each invocation returns a fresh SessionActionRunner using the activity's lifecycleScope.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class RunningReadsRunnerFactory(private val activity: MainActivity) : () -> SessionActionRunner {
    override fun invoke(): SessionActionRunner = SessionActionRunner(activity.lifecycleScope)
}
