/*
 * Switches the video framing between filling and fitting the view. It clears pending touch input
 * and zoom, then updates the touch handler and renderer scaling. It stores the choice
 * synchronously and reports the result to the settings panel.
 */
package cloud.miridex.lume

import android.content.Context
import org.webrtc.RendererCommon

internal class ImageFillChange(private val activity: MainActivity, private val panel: SettingsPanel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Avant de changer de cadrage : on annule les entrées en cours et on réinitialise le zoom.
        activity.desktopTouch.cancelAllInput()
        activity.desktopTouch.resetZoom()
        activity.desktopTouch.imageFill = value
        // When value is true the renderer uses SCALE_ASPECT_FILL, which crops to fill the view.
        // When false it uses SCALE_ASPECT_FIT, which shows the whole image.
        activity.renderer.setScalingType(
            if (value) RendererCommon.ScalingType.SCALE_ASPECT_FILL
            else RendererCommon.ScalingType.SCALE_ASPECT_FIT,
        )
        // commit() is synchronous and returns whether the write succeeded, and that result decides
        // the warning below.
        val stored = activity.getSharedPreferences("lume", Context.MODE_PRIVATE)
            .edit().putBoolean("ui_image_fill", value).commit()
        // The message is null when the write succeeded; after a failed write the framing stays
        // applied and only the warning is added.
        panel.imageFitResult(
            value,
            "Format appliqué ici, mais mémorisation non confirmée.".takeIf { !stored },
        )
    }
}
