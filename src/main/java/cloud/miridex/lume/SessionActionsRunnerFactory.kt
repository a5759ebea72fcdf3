/*
 * Returns a new SessionActionRunner per call, built on the activity's lifecycleScope.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class SessionActionsRunnerFactory(private val activity: MainActivity) : () -> SessionActionRunner {
    override fun invoke(): SessionActionRunner = SessionActionRunner(activity.lifecycleScope)
}
