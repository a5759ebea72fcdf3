/*
 * Creates a fresh SessionParticipantsFlow on every call, giving it the activity and its
 * lifecycleScope.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

internal class SessionParticipantsFlowFactory(private val activity: MainActivity) : () -> SessionParticipantsFlow {
    override fun invoke(): SessionParticipantsFlow = SessionParticipantsFlow(activity, activity.lifecycleScope)
}
