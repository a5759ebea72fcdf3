package cloud.miridex.lume

import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Frontière des menus. Une touche enfoncée dans un menu (réglages manette ou tactile) ne doit pas
 * finir sur le PC quand le menu se ferme avant son relâchement : les menus signalent chaque touche
 * qu'ils voient (suppress), puis l'activité garde pour elle (swallows) la suite de ces appuis,
 * jusqu'au relâchement.
 */
internal class MenuInputBoundary {
    private val keys = linkedSetOf<Pair<Int, Int>>()
    private val devices = linkedSetOf<Int>()
    private val sticks = linkedSetOf<Int>()

    /**
     * consume: the key went down inside the menu (false: it came up there, which ends it).
     * wholeDevice: every key of that device is kept back while one of its menu keys is held.
     * controllerCandidate: the key was already repeating, so the device's sticks are kept back
     * too until it is released.
     */
    fun suppress(deviceId: Int, keyCode: Int, consume: Boolean, wholeDevice: Boolean, controllerCandidate: Boolean) {
        val key = deviceId to keyCode
        if (consume) {
            keys += key
            if (wholeDevice) devices += deviceId
            if (controllerCandidate) sticks += deviceId
        } else {
            keys -= key
            forgetIfReleased(deviceId)
        }
    }

    /** True when the activity must keep this key event; the release of a menu key ends it. */
    fun swallows(event: KeyEvent): Boolean {
        val key = event.deviceId to event.keyCode
        val swallowed = key in keys || event.deviceId in devices
        if (swallowed && event.action == KeyEvent.ACTION_UP) {
            keys -= key
            forgetIfReleased(event.deviceId)
        }
        return swallowed
    }

    /** True while a key held since a menu keeps the device's sticks back. */
    fun swallowsMotion(event: MotionEvent): Boolean = event.deviceId in sticks

    /** Forgets every pending press (the app leaves the foreground). */
    fun clear() {
        keys.clear()
        devices.clear()
        sticks.clear()
    }

    private fun forgetIfReleased(deviceId: Int) {
        if (keys.none { it.first == deviceId }) {
            devices -= deviceId
            sticks -= deviceId
        }
    }
}
