/*
 * Paints the panel backdrop in two layers over the full bounds: a vertical linear gradient, then a
 * faint radial glow near the top-left. The alpha set through setAlpha is stored and combined with
 * the fixed panelAlpha at draw time. One Paint serves both layers. New shaders are built on every
 * draw, so they always match the current bounds.
 */
package cloud.miridex.lume

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * Fond vertical du panneau : dégradé dessiné avec l'opacité choisie.
 */
internal class LumePanelBackground(private val panelAlpha: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var requestedAlpha = 255

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // panelAlpha in 0..1 scales the requested alpha, for example 0.9 of 255 → 229. It is applied
        // again on every draw.
        paint.alpha = (requestedAlpha * panelAlpha).toInt()
        // The night colour holds for the top 52% of the height, then blends into indigoDeep at the
        // bottom.
        paint.shader = LinearGradient(
            0f,
            bounds.top.toFloat(),
            0f,
            bounds.bottom.toFloat(),
            intArrayOf(LumeMenuChrome.night, LumeMenuChrome.night, LumeMenuChrome.indigoDeep),
            floatArrayOf(0f, 0.52f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)

        // The glow is centred 12% across the top edge, with a radius of 80% of the width, floored
        // at 1 for zero-width bounds. It fades from alpha 24, to 6 at half radius, to transparent.
        paint.shader = RadialGradient(
            bounds.left + bounds.width() * 0.12f,
            bounds.top.toFloat(),
            max(1f, bounds.width() * 0.8f),
            intArrayOf(Color.argb(24, 143, 112, 231), Color.argb(6, 143, 112, 231), Color.TRANSPARENT),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
        // Clearing the shader and restoring full alpha leaves no state on the shared Paint between
        // draws.
        paint.shader = null
        paint.alpha = 255
    }

    /**
     * The value is only stored here and is applied at the next draw.
     */
    override fun setAlpha(alpha: Int) { requestedAlpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * The drawable is reported as translucent whatever the alpha values are.
     */
    @Deprecated("Deprecated in Android") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
