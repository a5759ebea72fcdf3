/*
 * Handles the end of an FPS test: saves the report under the owner, then either updates the run
 * panel or hides it, and logs the result in every case.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import kotlin.jvm.internal.Ref

internal class LancerSequenceFpsFinished(
    private val activity: MainActivity,
    private val same: () -> Boolean,
    private val runner: Ref.ObjectRef<GuidedFpsTest?>,
    private val owner: String,
) : (FpsTestState) -> Unit {
    override fun invoke(state: FpsTestState) {
                // Any save failure is swallowed, so saved is null and the panel later shows the
                // unsaved-report notice.
                val saved = runCatching {
                    val preferences = activity.getSharedPreferences("lume", Context.MODE_PRIVATE)
                    NativeCampaignReports(preferences).save(
                        owner,
                        state.report().take(63000),
                        "lume-native-diagnostic-1",
                    )
                }.getOrNull()
                // The panel is hidden when the session changed, when this runner is no longer the
                // activity's current test, or when the activity is finishing or destroyed.
                if (!same()) activity.fpsRunPanel.visibility = View.GONE
                else if (activity.fpsTest !== runner.element ||
                    activity.isFinishing || activity.isDestroyed
                ) activity.fpsRunPanel.visibility = View.GONE
                else {
                    activity.fpsReport = saved
                    activity.fpsResultText = state.report()
                    activity.fpsRunPanel.render(
                        if (saved != null) state else state.copy(
                        message = "${state.message}\nRapport non sauvegardé : ouvre l’aperçu pour exporter.",
                        ),
                    )
                    activity.fpsRunPanel.focusAction()
                }
                // Logged even when the panel was hidden.
                DiagLog.add("fpsstep: fin run=${state.runId} ${state.message} " +
                    "restauration=${state.cleanup}")
    }
}
