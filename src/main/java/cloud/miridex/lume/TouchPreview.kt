/*
 * Provides a local practice surface that stacks a drawn pointer dot, a desktop touch overlay and a
 * gamepad overlay, and reports their input as status text through onMessage. Desktop mouse deltas
 * move the stored pointer position, clamped to the view, and redraw the dot, while wheel and click
 * events only produce messages. configure releases held input, then shows only the overlay that
 * matches the chosen mode. cancel also runs on detach so no input stays pressed.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject

// Zone d'essai locale : les gestes sont interprétés sur place et aucune commande
// n'est envoyée au PC.
class TouchPreview(context: Context) : FrameLayout(context) {
    private var px = 80f
    private var py = 60f
    private val pointer = object : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LumeMenuChrome.amber }
        override fun onDraw(canvas: Canvas) {
            // Clamps again at draw time because the view may have been resized since the last
            // move. coerceAtLeast(10f) keeps the range valid when the width is under 10: a width
            // of 0 gives the range 10..10.
            canvas.drawCircle(px.coerceIn(10f, width.toFloat().coerceAtLeast(10f)), py.coerceIn(10f, height.toFloat().coerceAtLeast(10f)), 8f, paint)
        }
    }
    val desktop = DesktopTouchOverlay(context)
    /**
     * Haptique is switched off for this practice pad.
     */
    private val pad = TouchPadOverlay(context).apply { haptique = false }
    var onMessage: (String) -> Unit = {}

    init {
        setBackgroundColor(LumeMenuChrome.indigoDeep)
        setContentDescription("Zone d’essai locale, aucune commande envoyée au PC")
        addView(pointer, LayoutParams(-1, -1))
        addView(desktop, LayoutParams(-1, -1))
        addView(pad, LayoutParams(-1, -1))
        desktop.setOnInput { raw ->
            val o = JSONObject(raw)
            if (o.optString("type") == "mouse") {
                // Example: px 80 plus dx 30 in a view 100 wide gives 110, which is clamped to 100.
                px = (px + o.optInt("dx")).coerceIn(10f, width.toFloat().coerceAtLeast(10f))
                py = (py + o.optInt("dy")).coerceIn(10f, height.toFloat().coerceAtLeast(10f))
                pointer.invalidate()
            }
            onMessage(
                when {
                    o.optString("type") == "wheel" -> "Défilement local : ${o.optInt("dx")} / ${o.optInt("dy")}"
                    o.has("click") -> "Clic local : ${o.optString("click")}"
                    else -> "Pointeur local : ${px.toInt()} / ${py.toInt()}"
                }
            )
            // Every event is reported as handled once its local message is shown.
            true
        }
        desktop.setOnKeyboardRequested { onMessage("Geste clavier reconnu localement. Le clavier du PC reste fermé.") }
        pad.setOnInput {
            onMessage(if (it.isNeutral) "Manette locale : relâchée" else "Manette virtuelle : appui ou axe détecté localement")
            true
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Asks ancestors not to intercept while a gesture is in progress. This is released on UP
        // or CANCEL so parents can intercept again afterwards.
        parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL)
        return super.dispatchTouchEvent(event)
    }

    fun configure(value: TouchChoices) {
        // Cancels first so that input held under the previous mode is released before its overlay
        // is hidden.
        cancel()
        desktop.pointerSpeed = value.speed
        desktop.visibility = if (value.mode == AndroidSessionControlMode.CLICK) View.VISIBLE else View.GONE
        pointer.visibility = desktop.visibility
        pad.visibility = if (value.mode == AndroidSessionControlMode.GAMEPAD) View.VISIBLE else View.GONE
        onMessage(
            if (value.mode == AndroidSessionControlMode.CLICK) "Essaie le pavé tactile ici · aucun ordre envoyé au PC"
            else "Essaie la manette virtuelle ici · aucun ordre envoyé au PC"
        )
    }

    fun cancel() {
        desktop.cancelAllInput()
        pad.relacherTout()
    }

    override fun onDetachedFromWindow() {
        cancel()
        super.onDetachedFromWindow()
    }
}
