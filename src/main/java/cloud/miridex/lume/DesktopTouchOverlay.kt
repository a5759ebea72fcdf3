package cloud.miridex.lume

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Pavé tactile relatif posé sur l'image du PC. Les gestes deviennent des messages
 * DesktopTouchContract remis à onInput :
 * - un doigt qui glisse déplace le pointeur (vitesse pointerSpeed, légère accélération) ;
 * - une tape d'un doigt fait un clic gauche, une tape de deux doigts un clic droit ;
 * - un appui long d'un doigt tient le bouton gauche (glisser-déposer) jusqu'au lever ;
 * - deux doigts qui glissent font défiler la molette, deux doigts qui s'écartent zooment l'image
 *   localement (rien n'est envoyé) ;
 * - une tape de trois doigts demande le clavier (onKeyboardRequested) ;
 * - le stylet, si penInputEnabled, envoie des positions absolues dans l'image distante.
 */
class DesktopTouchOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private enum class TwoFingers { UNDECIDED, SCROLL, ZOOM }

    private var onInput: (String) -> Boolean = { false }
    private var onKeyboardRequested: () -> Unit = {}

    /** Multiplies relative moves; values outside 0.5..2 fall back to 1. */
    var pointerSpeed: Float = 1f
        set(value) { field = normalizePointerSpeed(value) }

    /** True when the remote image fills the view (cropped), false when it fits inside it. */
    var imageFill: Boolean = false

    /** Stylus events become pen messages only when this is on; otherwise a stylus acts as a finger. */
    var penInputEnabled: Boolean = false

    private var remoteWidth = 0
    private var remoteHeight = 0

    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var tracking = false
    private var downAt = 0L
    private var downX = 0f
    private var downY = 0f
    private var maxPointers = 0
    private var moved = false
    private var lastX = 0f
    private var lastY = 0f
    private var lastT = 0L
    private var remainderX = 0f
    private var remainderY = 0f
    private var dragging = false
    private var twoFingers = TwoFingers.UNDECIDED
    private var startSpan = 1f
    private var startZoom = 1f
    private var lastCx = 0f
    private var lastCy = 0f
    private var wheelX = 0f
    private var wheelY = 0f
    private var penDown = false
    private var penX = 0f
    private var penY = 0f

    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f

    private val longPress = Runnable {
        // The left button goes down only for a still, single finger that is still on the glass.
        if (tracking && !moved && maxPointers == 1 && !dragging && onInput(DesktopTouchContract.mouse(press = "left"))) {
            dragging = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    fun setOnInput(handler: (String) -> Boolean) { onInput = handler }

    fun setOnKeyboardRequested(handler: () -> Unit) { onKeyboardRequested = handler }

    fun setRemoteVideoWidth(value: Int) { remoteWidth = value.coerceAtLeast(0) }

    fun setRemoteVideoHeight(value: Int) { remoteHeight = value.coerceAtLeast(0) }

    /** Ends the gesture in progress; a held button or pen is released on the PC. */
    fun cancelAllInput() {
        removeCallbacks(longPress)
        if (dragging) onInput(DesktopTouchContract.mouse(release = "left"))
        if (penDown) onInput(DesktopTouchContract.pen("cancel", penX, penY, 0f))
        dragging = false
        penDown = false
        tracking = false
        twoFingers = TwoFingers.UNDECIDED
        remainderX = 0f; remainderY = 0f
        wheelX = 0f; wheelY = 0f
    }

    /** Back to the whole image, without zoom or pan. */
    fun resetZoom() {
        zoom = 1f; panX = 0f; panY = 0f
        applyZoom()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isPen(event)) return onPen(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancelAllInput()
                tracking = true
                downAt = event.eventTime
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y; lastT = event.eventTime
                maxPointers = 1
                moved = false
                postDelayed(longPress, LONG_PRESS_MS)
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (tracking) {
                maxPointers = max(maxPointers, event.pointerCount)
                removeCallbacks(longPress)
                if (event.pointerCount == 2) startTwoFingers(event)
                lastCx = centroidX(event); lastCy = centroidY(event)
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                when {
                    maxPointers == 1 -> moveOne(event)
                    maxPointers == 2 && event.pointerCount == 2 -> moveTwo(event)
                    // Three fingers or more: only watched, so a moving hand is no keyboard tap.
                    maxPointers >= 3 && hypot(centroidX(event) - lastCx, centroidY(event) - lastCy) > slop -> moved = true
                }
            }
            MotionEvent.ACTION_UP -> finishGesture(event)
            MotionEvent.ACTION_CANCEL -> cancelAllInput()
        }
        return true
    }

    override fun onHoverEvent(event: MotionEvent): Boolean =
        if (isPen(event)) onPen(event) else super.onHoverEvent(event)

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // A hidden surface keeps no button held on the PC.
        if (visibility != VISIBLE) cancelAllInput()
    }

    override fun onDetachedFromWindow() {
        cancelAllInput()
        super.onDetachedFromWindow()
    }

    private fun moveOne(event: MotionEvent) {
        if (!moved) {
            // Below the touch slop the finger is still a tap or a long press.
            if (hypot(event.x - downX, event.y - downY) < slop) return
            moved = true
            removeCallbacks(longPress)
        }
        val dx = event.x - lastX
        val dy = event.y - lastY
        val dt = (event.eventTime - lastT).coerceAtLeast(1L)
        lastX = event.x; lastY = event.y; lastT = event.eventTime
        val gain = gain(hypot(dx, dy) / dt)
        remainderX += dx * gain
        remainderY += dy * gain
        val sx = remainderX.toInt()
        val sy = remainderY.toInt()
        if (sx == 0 && sy == 0) return
        // Fractions are kept for the next move; a refused move is dropped, so no jump follows.
        onInput(DesktopTouchContract.mouse(sx, sy))
        remainderX -= sx
        remainderY -= sy
    }

    private fun startTwoFingers(event: MotionEvent) {
        twoFingers = TwoFingers.UNDECIDED
        startSpan = span(event).coerceAtLeast(1f)
        startZoom = zoom
    }

    private fun moveTwo(event: MotionEvent) {
        val cx = centroidX(event)
        val cy = centroidY(event)
        val span = span(event)
        if (twoFingers == TwoFingers.UNDECIDED) {
            twoFingers = when {
                abs(span - startSpan) > slop * 2 -> TwoFingers.ZOOM
                hypot(cx - lastCx, cy - lastCy) > slop -> TwoFingers.SCROLL
                else -> return
            }
            moved = true
        }
        when (twoFingers) {
            TwoFingers.SCROLL -> {
                // Natural scrolling: fingers going up bring the bottom of the page into view.
                wheelX -= (cx - lastCx) / WHEEL_STEP_PX
                wheelY -= (cy - lastCy) / WHEEL_STEP_PX
                val sx = wheelX.toInt()
                val sy = wheelY.toInt()
                if (sx != 0 || sy != 0) {
                    onInput(DesktopTouchContract.wheel(sx, sy))
                    wheelX -= sx; wheelY -= sy
                }
            }
            TwoFingers.ZOOM -> {
                zoom = (startZoom * span / startSpan).coerceIn(1f, MAX_ZOOM)
                panX += cx - lastCx
                panY += cy - lastCy
                applyZoom()
            }
            TwoFingers.UNDECIDED -> Unit
        }
        lastCx = cx; lastCy = cy
    }

    private fun finishGesture(event: MotionEvent) {
        removeCallbacks(longPress)
        if (!tracking) return
        tracking = false
        val elapsed = event.eventTime - downAt
        when {
            dragging -> {
                dragging = false
                onInput(DesktopTouchContract.mouse(release = "left"))
            }
            DesktopTouchContract.isKeyboardGesture(maxPointers, moved, elapsed) -> onKeyboardRequested()
            !moved && elapsed <= TAP_MS && maxPointers == 1 -> onInput(DesktopTouchContract.mouse(button = "left"))
            !moved && elapsed <= TAP_MS && maxPointers == 2 -> onInput(DesktopTouchContract.mouse(button = "right"))
        }
        twoFingers = TwoFingers.UNDECIDED
        remainderX = 0f; remainderY = 0f
        wheelX = 0f; wheelY = 0f
    }

    private fun isPen(event: MotionEvent): Boolean {
        if (!penInputEnabled) return false
        val tool = event.getToolType(event.actionIndex)
        return tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER
    }

    private fun onPen(event: MotionEvent): Boolean {
        val phase = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> "down"
            MotionEvent.ACTION_MOVE -> if (penDown) "move" else return true
            MotionEvent.ACTION_UP -> if (penDown) "up" else return true
            MotionEvent.ACTION_CANCEL -> if (penDown) "cancel" else return true
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> "hover"
            else -> return true
        }
        val (x, y) = remotePosition(event.x, event.y)
        penX = x; penY = y
        val pressure = if (phase == "down" || phase == "move") event.pressure else 0f
        val barrel = event.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY != 0
        val sent = onInput(DesktopTouchContract.pen(phase, x, y, pressure, barrel))
        when (phase) {
            "down" -> penDown = sent
            "up", "cancel" -> penDown = false
        }
        return true
    }

    /**
     * View position to 0..1 of the remote image: the local zoom is undone first, then the fitted
     * (or filled) image rectangle is used. Without the remote size, the whole view is the image.
     */
    private fun remotePosition(x: Float, y: Float): Pair<Float, Float> {
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        val px = w / 2 + (x - w / 2 - panX) / zoom
        val py = h / 2 + (y - h / 2 - panY) / zoom
        if (remoteWidth <= 0 || remoteHeight <= 0) return Pair(px / w, py / h)
        val scale = if (imageFill) max(w / remoteWidth, h / remoteHeight) else min(w / remoteWidth, h / remoteHeight)
        val dw = remoteWidth * scale
        val dh = remoteHeight * scale
        return Pair(((px - (w - dw) / 2) / dw).coerceIn(0f, 1f), ((py - (h - dh) / 2) / dh).coerceIn(0f, 1f))
    }

    /** Remote pixels per finger pixel, times the speed, with a mild acceleration on fast swipes. */
    private fun gain(pxPerMs: Float): Float {
        val w = width.toFloat()
        val scale = if (remoteWidth > 0 && w > 0f) (remoteWidth / w).coerceIn(0.75f, 3f) else 1f
        val acceleration = 1f + ((pxPerMs - 0.3f) * 0.6f).coerceIn(0f, 1.5f)
        return pointerSpeed * scale * acceleration / zoom
    }

    private fun applyZoom() {
        val maxX = (zoom - 1f) * width / 2f
        val maxY = (zoom - 1f) * height / 2f
        panX = panX.coerceIn(-maxX, maxX)
        panY = panY.coerceIn(-maxY, maxY)
        // The stream's renderer is the sibling view bound as R.id.video, when there is one.
        (parent as? ViewGroup)?.findViewById<View>(R.id.video)?.apply {
            scaleX = zoom; scaleY = zoom
            translationX = panX; translationY = panY
        }
    }

    private fun centroidX(event: MotionEvent): Float = (0 until event.pointerCount).map(event::getX).average().toFloat()
    private fun centroidY(event: MotionEvent): Float = (0 until event.pointerCount).map(event::getY).average().toFloat()
    private fun span(event: MotionEvent): Float =
        if (event.pointerCount < 2) 0f else hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    private companion object {
        const val LONG_PRESS_MS = 450L
        const val TAP_MS = 250L
        const val WHEEL_STEP_PX = 40f
        const val MAX_ZOOM = 4f
    }
}
