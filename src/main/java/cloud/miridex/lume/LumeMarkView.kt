/*
 * Custom view that draws one amber filled circle centred in its bounds.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Marque Lume : un disque ambre sur fond nuit. */
class LumeMarkView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LumeMenuChrome.amber }

    override fun onDraw(canvas: Canvas) {
        // The radius is half the shorter side, so a 100×60 view gets radius 30 and the disc
        // touches the top and bottom edges.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
