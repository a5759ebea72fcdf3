/*
 * Handles a recovered image by posting work through activity.ui. That work sets reconnectHadImage
 * and, unless a reconnect presentation is active, cancels sansImage, hides the status view and
 * enters the session UI.
 */
package cloud.miridex.lume

internal class ImageRecoveredHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.ui.post {
            // A user stop skips everything, including setting the flag.
            if (activity.userStopped) return@post
            activity.reconnectHadImage = true
            if (activity.reconnectPresentation.active) return@post
            activity.ui.removeCallbacks(activity.sansImage)
            activity.status.visibility = android.view.View.GONE
            activity.enterSessionUi()
        }
    }
}
