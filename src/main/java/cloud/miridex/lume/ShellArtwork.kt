/*
 * Paints a decorative night scene of a sky gradient, a violet glow, a moon disc and three zigzag
 * ridges, with up to two optional letters on top. onSizeChanged builds the shaders and ridge paths
 * for the current size, and onDraw only replays them. Drawing uses one shared Paint, switching its
 * shader and color per layer, so the order of the calls decides what covers what.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import java.util.Locale

class ShellArtwork @JvmOverloads constructor(context: Context, monogram: String? = null) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    /**
     * Keeps at most two characters, uppercased with Locale.ROOT, so "lume" becomes "LU"; a null
     * monogram leaves letters null and no text is drawn.
     */
    private val letters = monogram?.take(2)?.uppercase(Locale.ROOT)
    private val mountains = Array(3) { Path() }
    private val mountainColors = intArrayOf(Color.rgb(45, 39, 83), Color.rgb(20, 30, 52), Color.rgb(8, 18, 34))
    private var sky: Shader? = null
    private var glow: Shader? = null

    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        val w = width.toFloat(); val h = height.toFloat()
        // A size that is not positive drops the old shaders; onDraw also returns early for it, so
        // stale paths are never painted.
        if (w <= 0f || h <= 0f) { sky = null; glow = null; return }
        sky = LinearGradient(0f, 0f, w, h, intArrayOf(Color.rgb(32, 30, 77), Color.rgb(16, 28, 50), ShellVisuals.night), null, Shader.TileMode.CLAMP)
        glow = RadialGradient(w * .7f, h * .28f, maxOf(w, h) * .55f, Color.argb(105, 142, 101, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        // Each ridge is a zigzag across the width, lower layers sitting further down.
        mountains.forEachIndexed { index, path ->
            path.reset(); path.moveTo(0f, h)
            // Nine points run from x = 0 to x = w in eighths, and even steps rise by 0.13h: ridge
            // 0 alternates 0.37h and 0.50h, and ridge 2 alternates 0.61h and 0.74h.
            repeat(9) { step -> path.lineTo(w * step / 8f, h * (.50f + index * .12f - if (step % 2 == 0) .13f else 0f)) }
            path.lineTo(w, h); path.close()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        paint.shader = sky; canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = glow; canvas.drawRect(0f, 0f, w, h, paint)
        // The shader must be cleared first, because a Paint with a shader ignores its color.
        paint.shader = null; paint.color = Color.rgb(186, 153, 255)
        canvas.drawCircle(w * .76f, h * .30f, h * .14f, paint)
        // Array order draws the lighter, higher ridge first, so the darker, lower ridges overlap
        // it.
        mountains.indices.forEach { i -> paint.color = mountainColors[i]; canvas.drawPath(mountains[i], paint) }
        letters?.let {
            paint.color = Color.WHITE
            // The text size is the smaller of the two bounds; a 400×200 view gives min(108, 84) =
            // 84. The baseline sits at 62% of the height.
            paint.textSize = minOf(w * .27f, h * .42f)
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(it, w / 2f, h * .62f, paint)
        }
    }
}
