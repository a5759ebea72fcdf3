/*
 * Draws one of three outline glyphs for a PersonalRoot on a 24-unit grid. draw moves the origin to
 * the bounds and scales that grid to them, so every coordinate below is in grid units. Any other
 * root draws nothing. Alpha and color filter go to the one shared paint, and each change asks for
 * a redraw.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

class ShellNavigationIcon(context: Context, private val root: PersonalRoot) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The stroke width is in grid units too, so it scales with the bounds; at 48 pixels it
        // becomes 3.4.
        color = ShellVisuals.violet; style = Paint.Style.STROKE; strokeWidth = 1.7f
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val size = LumeMenuChrome.dp(context, 24)
    /**
     * A house outline with a door notch cut into the bottom edge.
     */
    private val homePath = Path().apply { moveTo(3f, 11f); lineTo(12f, 3f); lineTo(21f, 11f); lineTo(21f, 21f); lineTo(15f, 21f); lineTo(15f, 14f); lineTo(9f, 14f); lineTo(9f, 21f); lineTo(3f, 21f); close() }
    override fun draw(canvas: Canvas) {
        // save and restore bracket the transform so it does not leak to later drawing on the same
        // canvas.
        canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (root) {
            PersonalRoot.HOME -> canvas.drawPath(homePath, paint)
            PersonalRoot.LIBRARY -> repeat(4) { i ->
                val x = 3f + i % 2 * 11f; val y = 3f + i / 2 * 11f
                canvas.drawRoundRect(x, y, x + 7f, y + 7f, 1f, 1f, paint)
            }
            PersonalRoot.HOSTS -> {
                // A screen rectangle with a stand line and a base line below it.
                canvas.drawRoundRect(2f, 4f, 22f, 17f, 1f, 1f, paint)
                canvas.drawLine(12f, 17f, 12f, 21f, paint); canvas.drawLine(7f, 21f, 17f, 21f, paint)
            }
            else -> Unit
        }
        canvas.restore()
    }
    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter; invalidateSelf()
    }
    /**
     * Reports TRANSLUCENT even when alpha is 255.
     */
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
