/*
 * Draws a menu pictogram from stroked lines, circles, arcs and rounded rectangles laid out on a
 * 24-unit grid. On each draw, the canvas is moved to the bounds' corner and scaled so the grid
 * fills them. The shape picked by kind is drawn with one shared paint, then the canvas is
 * restored. Alpha and colour filter changes go to that paint and trigger a redraw.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Pictogramme des entrées de menu, tracé sur une grille de 24 unités. */
class MenuGlyph(context: Context, private val kind: Kind, color: Int) : Drawable() {
    enum class Kind { QUALITY, INPUT, DISPLAY, AUDIO, PEOPLE, APPS, STATS, HELP, EXIT, CHEVRON }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The stroke width is in grid units because it is applied after scaling: with 48-pixel
        // bounds it draws 3.6 pixels wide.
        this.color = color; style = Paint.Style.STROKE; strokeWidth = 1.8f
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val size = LumeMenuChrome.dp(context, 24)

    override fun draw(canvas: Canvas) {
        canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Width and height scale separately, so bounds that are not square stretch the glyph. For
        // example, 48 × 24 bounds give 2 pixels per unit across and 1 down.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            Kind.QUALITY -> { canvas.drawLine(4f, 7f, 20f, 7f, paint); canvas.drawLine(4f, 17f, 20f, 17f, paint); canvas.drawCircle(9f, 7f, 2.5f, paint); canvas.drawCircle(15f, 17f, 2.5f, paint) }
            Kind.INPUT -> { canvas.drawRoundRect(3f, 8f, 21f, 18f, 4f, 4f, paint); canvas.drawLine(7f, 13f, 10f, 13f, paint); canvas.drawCircle(16f, 13f, 1.2f, paint) }
            Kind.DISPLAY -> { canvas.drawRoundRect(3f, 4f, 21f, 16f, 1.5f, 1.5f, paint); canvas.drawLine(12f, 16f, 12f, 20f, paint); canvas.drawLine(8f, 20f, 16f, 20f, paint) }
            Kind.AUDIO -> { canvas.drawRect(4f, 9f, 8f, 15f, paint); canvas.drawLine(8f, 9f, 13f, 5f, paint); canvas.drawLine(13f, 5f, 13f, 19f, paint); canvas.drawLine(8f, 15f, 13f, 19f, paint); canvas.drawLine(17f, 9f, 17f, 15f, paint) }
            Kind.PEOPLE -> { canvas.drawCircle(9f, 8f, 3f, paint); canvas.drawCircle(16f, 9f, 2.5f, paint); canvas.drawArc(3f, 13f, 15f, 25f, 180f, 180f, false, paint) }
            // i % 2 picks the column and i / 2 the row. This gives 7-unit squares at (4,4),
            // (13,4), (4,13) and (13,13).
            Kind.APPS -> repeat(4) { i -> val x = 4f + i % 2 * 9f; val y = 4f + i / 2 * 9f; canvas.drawRoundRect(x, y, x + 7f, y + 7f, 1.5f, 1.5f, paint) }
            Kind.STATS -> { canvas.drawLine(5f, 20f, 5f, 12f, paint); canvas.drawLine(10f, 20f, 10f, 6f, paint); canvas.drawLine(15f, 20f, 15f, 10f, paint); canvas.drawLine(20f, 20f, 20f, 4f, paint) }
            Kind.HELP -> { canvas.drawCircle(12f, 12f, 9f, paint); canvas.drawArc(9f, 6f, 15f, 12f, 180f, 240f, false, paint); canvas.drawLine(12f, 13f, 12f, 14.5f, paint); canvas.drawPoint(12f, 17.5f, paint) }
            Kind.EXIT -> { canvas.drawLine(10f, 4f, 4f, 4f, paint); canvas.drawLine(4f, 4f, 4f, 20f, paint); canvas.drawLine(4f, 20f, 10f, 20f, paint); canvas.drawLine(9f, 12f, 20f, 12f, paint); canvas.drawLine(16f, 8f, 20f, 12f, paint); canvas.drawLine(16f, 16f, 20f, 12f, paint) }
            Kind.CHEVRON -> { canvas.drawLine(9f, 6f, 15f, 12f, paint); canvas.drawLine(15f, 12f, 9f, 18f, paint) }
        }
        // Undoes the translate and scale, paired with the save above, so later drawing on the same
        // canvas is not shifted.
        canvas.restore()
    }
    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reported as translucent because the strokes leave most of the bounds uncovered.
     */
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
