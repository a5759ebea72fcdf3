/*
 * Draws one of eight small line icons for a menu entry straight onto the Canvas, with the shape
 * picked by the Kind given at construction. Every coordinate is a fraction of the view's current
 * width or height, so the icon scales to whatever size the layout gives it. Two Paints of the same
 * colour, a rounded stroke and a solid fill, are built once and reused on every draw. Most shapes
 * use the stroke; PLAY and the gamepad buttons use the fill.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** Dessin léger et stable : aucun emoji, aucune dépendance vectorielle supplémentaire. */
internal class LumeMenuIcon(
    context: Context,
    private val kind: Kind,
) : View(context) {
    /**
     * Kind is fixed for the life of the view. DESKTOP and DISPLAY share one drawing branch.
     */
    enum class Kind { DESKTOP, STACK, DISPLAY, GAMEPAD, SETTINGS, PLAY, REFRESH, BACK }

    /**
     * Round caps and joins soften line ends and corners; the width comes from
     * LumeMenuChrome.dp(context, 2).
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = LumeMenuChrome.tertiary
        style = Paint.Style.STROKE
        strokeWidth = LumeMenuChrome.dp(context, 2).toFloat()
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = LumeMenuChrome.tertiary
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // This is the screen frame used only by DESKTOP and DISPLAY: 16–84% across and 20–70%
        // down, so (16,20)-(84,70) on a 100×100 view.
        val rect = RectF(w * 0.16f, h * 0.2f, w * 0.84f, h * 0.7f)
        when (kind) {
            Kind.DESKTOP, Kind.DISPLAY -> {
                canvas.drawRoundRect(rect, w * 0.06f, w * 0.06f, line)
                // The stand is a stem from the frame's bottom edge at 70% down to 82%, then a base
                // from 35% to 65% across.
                canvas.drawLine(w * 0.5f, h * 0.7f, w * 0.5f, h * 0.82f, line)
                canvas.drawLine(w * 0.35f, h * 0.82f, w * 0.65f, h * 0.82f, line)
                // DISPLAY adds a plus sign inside the frame, centred at 43.5% down, midway between
                // 32% and 55%.
                if (kind == Kind.DISPLAY) {
                    canvas.drawLine(w * 0.5f, h * 0.32f, w * 0.5f, h * 0.55f, line)
                    canvas.drawLine(w * 0.39f, h * 0.435f, w * 0.61f, h * 0.435f, line)
                }
            }
            // These are three overlapping cards, each shifted right by 8% of width and up by half
            // that. On a 100×100 view, card 2 has offset 16 and spans x 34–88, y 14–60.
            Kind.STACK -> repeat(3) { index ->
                val offset = index * w * 0.08f
                val item = RectF(w * 0.18f + offset, h * 0.22f - offset / 2, w * 0.72f + offset, h * 0.68f - offset / 2)
                canvas.drawRoundRect(item, w * 0.05f, w * 0.05f, line)
            }
            Kind.GAMEPAD -> {
                val body = RectF(w * 0.12f, h * 0.3f, w * 0.88f, h * 0.72f)
                // A corner radius of 20% of the height, on a body 42% tall, gives nearly
                // semicircular ends.
                canvas.drawRoundRect(body, h * 0.2f, h * 0.2f, line)
                // The D-pad is two 15% strokes crossing at (35.5%, 51%).
                canvas.drawLine(w * 0.28f, h * 0.51f, w * 0.43f, h * 0.51f, line)
                canvas.drawLine(w * 0.355f, h * 0.435f, w * 0.355f, h * 0.585f, line)
                canvas.drawCircle(w * 0.68f, h * 0.46f, w * 0.035f, fill)
                canvas.drawCircle(w * 0.77f, h * 0.56f, w * 0.035f, fill)
            }
            Kind.SETTINGS -> {
                canvas.drawCircle(w * 0.5f, h * 0.5f, w * 0.22f, line)
                canvas.drawCircle(w * 0.5f, h * 0.5f, w * 0.07f, line)
                // Eight teeth sit every π/4 (45°), each a radial stroke from 25% to 34% of the
                // width out from the centre. Angle 0 points right, and with y growing downward the
                // angles advance clockwise.
                repeat(8) { index ->
                    val angle = Math.PI * index / 4
                    val inner = w * 0.25f
                    val outer = w * 0.34f
                    canvas.drawLine(
                        w * 0.5f + cos(angle).toFloat() * inner,
                        h * 0.5f + sin(angle).toFloat() * inner,
                        w * 0.5f + cos(angle).toFloat() * outer,
                        h * 0.5f + sin(angle).toFloat() * outer,
                        line,
                    )
                }
            }
            Kind.PLAY -> {
                val path = Path().apply {
                    moveTo(w * 0.38f, h * 0.28f)
                    lineTo(w * 0.72f, h * 0.50f)
                    lineTo(w * 0.38f, h * 0.72f)
                    close()
                }
                canvas.drawPath(path, fill)
            }
            Kind.REFRESH -> {
                // The arc runs on a circle inset by 20%, starting at -45° and sweeping 285° to
                // 240°, which leaves a 75° gap across the top. Passing false draws no lines to the
                // centre.
                canvas.drawArc(RectF(w * 0.2f, h * 0.2f, w * 0.8f, h * 0.8f), -45f, 285f, false, line)
                // The arrowhead is two strokes meeting at (82%, 20%).
                canvas.drawLine(w * 0.72f, h * 0.2f, w * 0.82f, h * 0.2f, line)
                canvas.drawLine(w * 0.82f, h * 0.2f, w * 0.82f, h * 0.3f, line)
            }
            Kind.BACK -> {
                // This chevron points left, with its tip at (32%, 50%).
                canvas.drawLine(w * 0.72f, h * 0.25f, w * 0.32f, h * 0.5f, line)
                canvas.drawLine(w * 0.32f, h * 0.5f, w * 0.72f, h * 0.75f, line)
            }
        }
    }
}
