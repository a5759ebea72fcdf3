/*
 * Builds a SessionActionRunner on the activity's lifecycleScope, which is cancelled when the
 * activity is destroyed.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class ProfilesActionsFactory(private val activity: MainActivity) : () -> SessionActionRunner {

    override fun invoke(): SessionActionRunner = SessionActionRunner(activity.lifecycleScope)
}
