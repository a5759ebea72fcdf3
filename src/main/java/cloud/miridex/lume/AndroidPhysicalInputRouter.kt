/*
 * Turns Android keyboard and mouse events into DesktopTouchContract messages and passes them to
 * send, keeping state so that only changes go out. Pressed keys, button bits and movement and
 * wheel remainders change only when send returns true. A failed send is therefore retried or
 * re-accumulated on a later event. The capture flag selects between relative axes and differences
 * of absolute positions, and pointerCaptureChanged and releaseAll reset that state.
 */
package cloud.miridex.lume

import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.roundToInt

class AndroidPhysicalInputRouter(
    private val send: (String) -> Boolean,
) {
    /**
     * Holds codes sent as pressed and not yet released. Together with transmittedButtons, it
     * decides whether releaseAll sends anything.
     */
    private val pressedKeys = mutableSetOf<String>()
    private var transmittedButtons = 0
    private var captured = false
    private var lastX: Float? = null
    private var lastY: Float? = null
    private var moveRemainderX = 0f
    private var moveRemainderY = 0f
    private var wheelRemainderX = 0f
    private var wheelRemainderY = 0f

    fun handleKeyboard(event: KeyEvent): Boolean {
        if (!AndroidPhysicalInputPolicy.isPhysicalKeyboardSource(event.source, event.keyCode)) return false
        val code = AndroidPhysicalInputPolicy.w3cCode(event.scanCode, event.keyCode) ?: return false
        val action = when (event.action) {
            KeyEvent.ACTION_DOWN -> "press"
            KeyEvent.ACTION_UP -> "release"
            else -> return false
        }
        // The event counts as handled even if send fails; pressedKeys changes only on success. An
        // auto-repeat down sends press again, which the set absorbs.
        if (send(DesktopTouchContract.key(code, action))) {
            if (action == "press") pressedKeys += code else pressedKeys -= code
        }
        return true
    }

    fun handleMouse(event: MotionEvent, pointerCaptured: Boolean = captured): Boolean {
        if (!AndroidPhysicalInputPolicy.isMouseSource(event.source)) return false
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            releaseAll()
            return true
        }
        // Buttons are synced before this event's move or scroll, so a press goes out before the
        // motion carried with it.
        syncButtons(event.buttonState)
        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_MOVE ->
                sendMovement(event, pointerCaptured)
            MotionEvent.ACTION_SCROLL -> sendWheel(event)
            MotionEvent.ACTION_HOVER_ENTER -> resetPointerPosition(event)
            // After the position is cleared, the first move following re-entry only records a
            // position instead of sending a jump.
            MotionEvent.ACTION_HOVER_EXIT -> {
                lastX = null
                lastY = null
            }
        }
        return true
    }

    /**
     * Positions and remainders from one mode are meaningless in the other, so they are dropped.
     * Wheel remainders are kept.
     */
    fun pointerCaptureChanged(value: Boolean) {
        captured = value
        lastX = null
        lastY = null
        moveRemainderX = 0f
        moveRemainderY = 0f
    }

    /**
     * Local state is cleared even if the release message fails, and capture is reset to false.
     */
    fun releaseAll() {
        if (pressedKeys.isNotEmpty() || transmittedButtons != 0) {
            send(DesktopTouchContract.key("__RELEASE_ALL__"))
        }
        pressedKeys.clear()
        transmittedButtons = 0
        wheelRemainderX = 0f
        wheelRemainderY = 0f
        pointerCaptureChanged(false)
    }

    private fun syncButtons(current: Int) {
        val masks = intArrayOf(
            MotionEvent.BUTTON_PRIMARY,
            MotionEvent.BUTTON_SECONDARY,
            MotionEvent.BUTTON_TERTIARY,
            MotionEvent.BUTTON_BACK,
            MotionEvent.BUTTON_FORWARD,
        )
        // Only bits that differ from the last transmitted state send a message. The button name
        // goes in the fourth argument for a press and the fifth for a release. The bit flips only
        // after a successful send.
        for (mask in masks) {
            val wasDown = transmittedButtons and mask != 0
            val isDown = current and mask != 0
            if (wasDown == isDown) continue
            val name = AndroidPhysicalInputPolicy.mouseButtonName(mask) ?: continue
            val sent = if (isDown) {
                send(DesktopTouchContract.mouse(0, 0, null, name, null))
            } else {
                send(DesktopTouchContract.mouse(0, 0, null, null, name))
            }
            if (sent) transmittedButtons = if (isDown) transmittedButtons or mask else transmittedButtons and mask.inv()
        }
    }

    private fun sendMovement(event: MotionEvent, pointerCaptured: Boolean) {
        val delta = if (pointerCaptured) {
            val x = if (Build.VERSION.SDK_INT >= 34) event.getAxisValue(MotionEvent.AXIS_RELATIVE_X) else 0f
            val y = if (Build.VERSION.SDK_INT >= 34) event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y) else 0f
            // Below API 34, or when a relative axis reads zero, event.x and event.y are used
            // instead.
            Pair(if (x == 0f) event.x else x, if (y == 0f) event.y else y)
        } else {
            val previousX = lastX
            val previousY = lastY
            lastX = event.x
            lastY = event.y
            if (previousX == null || previousY == null) return
            Pair(event.x - previousX, event.y - previousY)
        }
        moveRemainderX += delta.first
        moveRemainderY += delta.second
        // Fractions carry over between events. Deltas of 0.4 then 0.4 send nothing, then 1,
        // leaving -0.2 for the next event.
        val dx = moveRemainderX.roundToInt()
        val dy = moveRemainderY.roundToInt()
        if (dx == 0 && dy == 0) return
        if (send(DesktopTouchContract.mouse(dx, dy))) {
            moveRemainderX -= dx.toFloat()
            moveRemainderY -= dy.toFloat()
        }
    }

    private fun sendWheel(event: MotionEvent) {
        // Both axes are negated, so a VSCROLL of 1.0 becomes dy -1. Fractions carry over as they
        // do for movement.
        wheelRemainderX += -event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        wheelRemainderY += -event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val dx = wheelRemainderX.roundToInt()
        val dy = wheelRemainderY.roundToInt()
        if (dx == 0 && dy == 0) return
        if (send(DesktopTouchContract.wheel(dx, dy))) {
            wheelRemainderX -= dx.toFloat()
            wheelRemainderY -= dy.toFloat()
        }
    }

    private fun resetPointerPosition(event: MotionEvent) {
        lastX = event.x
        lastY = event.y
    }
}
