package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

private class SessionControlFlowFactory(private val activity: MainActivity) : () -> SessionControlFlow {
    /**
     * Receives the activity and its lifecycleScope, cancelled when the activity is destroyed.
     */
    override fun invoke(): SessionControlFlow = SessionControlFlow(activity, activity.lifecycleScope)
}
