/*
 * Turns Android gamepad key and motion events into per-slot GamepadSnapshot values and hands them
 * to the onSnapshot callback. Each event goes through stateFor, which asks
 * AndroidGamepadSlotRegistry for a slot, keeps one PadState per slot and reloads the button
 * correction when the device's profile key changes. Key events update trigger values or button
 * bits, and motion events update sticks, analog triggers and hat bits. Both paths end in emit,
 * which forwards only a snapshot that differs from the last one the callback accepted. reemettre
 * replays current states with a bounded number of neutral repeats, while onDeviceRemoved and reset
 * send neutral snapshots.
 */
package cloud.miridex.lume

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.max

/** Lecture manette android.view.InputDevice, repartie en slots. */
class GamepadReader(private val onSnapshot: (GamepadSnapshot) -> Boolean) {
    /**
     * Raw inputs for one slot. Key-driven and axis-driven trigger values, and key and hat button
     * bits, are stored apart so that releasing one source does not erase the other; the getters
     * merge them on each snapshot.
     */
    private class PadState(val slot: Int) {
        var lx = 0.0; var ly = 0.0; var rx = 0.0; var ry = 0.0
        var keyLt = 0.0; var keyRt = 0.0; var axisLt = 0.0; var axisRt = 0.0
        var keyButtons = 0; var hatButtons = 0
        /**
         * correctionKey is the profile key the current correction was loaded for; stateFor
         * compares it to decide when to reload.
         */
        var correction = CorrespondanceManette.Reglage(); var correctionKey: String? = null
        val buttons get() = keyButtons or hatButtons
        val lt get() = GamepadInputMerge.combinedTrigger(keyLt, axisLt)
        val rt get() = GamepadInputMerge.combinedTrigger(keyRt, axisRt)
        /**
         * The last snapshot the callback accepted by returning true; emit compares against it to
         * skip duplicates.
         */
        var last: GamepadSnapshot? = null
        /**
         * How many more neutral resends reemettre may still make; refilled to NEUTRAL_REPETITIONS
         * whenever a non-neutral snapshot is built.
         */
        var neutralRetries = 0
        var wasAtRest = true
        fun snapshot(): GamepadSnapshot {
            return GamepadSnapshot(slot, lx, ly, rx, ry, lt, rt, buttons)
        }

        /**
         * Keeps slot, correction and correctionKey. Nulling last means the next emit on this state
         * is always forwarded.
         */
        fun clear() {
            lx = 0.0; ly = 0.0; rx = 0.0; ry = 0.0
            keyLt = 0.0; keyRt = 0.0; axisLt = 0.0; axisRt = 0.0
            keyButtons = 0; hatButtons = 0; last = null; neutralRetries = 0; wasAtRest = true
        }
    }

    /**
     * Lower bound of the per-axis threshold in axis(); the device's flat value is clamped into
     * [0.06, 0.25].
     */
    private val deadZone = 0.06
    private val registry = AndroidGamepadSlotRegistry()
    private val states = linkedMapOf<Int, PadState>()
    private val NEUTRAL_REPETITIONS = 3
    /**
     * Logical ids already logged as lacking a free slot, so the message is written once per device
     * until it is removed.
     */
    private val rejectedDevices = linkedSetOf<Int>()
    /**
     * Set by every routed event before slot resolution, including events from devices that get no
     * slot.
     */
    var derniereManette: InputDevice? = null
        private set

    /** Fournit la correction a appliquer pour une manette donnee. */
    var correctionForDevice: ((InputDevice?) -> CorrespondanceManette.Reglage?)? = null

    /**
     * Returns false for non-gamepad sources and unmapped key codes. Returns true when consumed,
     * including when no slot is free, so that event is swallowed. Any action other than
     * ACTION_DOWN counts as a release.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (!isGamepad(event.source)) return false
        val state = stateFor(event.device, event.deviceId) ?: return true
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            // L2 and R2 become full-scale trigger values (1.0 or 0.0) and never set button bits.
            KeyEvent.KEYCODE_BUTTON_L2 -> {
                state.keyLt = if (down) 1.0 else 0.0; emit(state); return true
            }

            KeyEvent.KEYCODE_BUTTON_R2 -> {
                state.keyRt = if (down) 1.0 else 0.0; emit(state); return true
            }
        }
        val xinputBit = keyCodeToXInput(event.keyCode) ?: run {
            DiagLog.add("gamepad slot=${state.slot} btn INCONNU=${KeyEvent.keyCodeToString(event.keyCode)}(${event.keyCode}) scan=${event.scanCode} down=$down device=${event.deviceId}")
            return false
        }
        // Press sets and release clears the corrected bit. Example: keyButtons 0x1000 with emisBit
        // 0x2000 gives 0x3000 on down and 0x1000 on up.
        val emisBit = CorrespondanceManette.appliquer(xinputBit, state.correction)
        state.keyButtons =
            if (down) state.keyButtons or emisBit else state.keyButtons and emisBit.inv()
        DiagLog.add(
            "gamepad slot=${state.slot} btn=${KeyEvent.keyCodeToString(event.keyCode)}(${event.keyCode}) " +
                "down=$down brut=${CorrespondanceManette.nomDuBit(xinputBit)}" +
                (if (emisBit != xinputBit) " -> CORRIGE=${CorrespondanceManette.nomDuBit(emisBit)}" else "") +
                " bit=0x${emisBit.toString(16)} mask=0x${state.buttons.toString(16)}"
        )
        emit(state); return true
    }

    /**
     * Only ACTION_MOVE is handled; other motion actions return false.
     */
    fun onMotionEvent(event: MotionEvent): Boolean {
        if (!isGamepad(event.source)) return false
        if (event.action != MotionEvent.ACTION_MOVE) return false
        val state = stateFor(event.device, event.deviceId) ?: return true
        state.lx = axis(event, MotionEvent.AXIS_X)
        // Y axes are negated because Android reports stick-up as negative, so up becomes positive
        // here.
        state.ly = -axis(event, MotionEvent.AXIS_Y)
        // An axis the device has no motion range for is passed as null, letting preferredAxis
        // choose between Z/RX and RZ/RY.
        state.rx = GamepadInputMerge.preferredAxis(
            axisOrNull(event, MotionEvent.AXIS_Z),
            axisOrNull(event, MotionEvent.AXIS_RX)
        )
        state.ry = -GamepadInputMerge.preferredAxis(
            axisOrNull(event, MotionEvent.AXIS_RZ),
            axisOrNull(event, MotionEvent.AXIS_RY)
        )
        // The analog trigger is updated only when the device reports one of these axes; otherwise
        // axisLt keeps its previous value. Example: LTRIGGER 0.0 and BRAKE 0.7 gives 0.7.
        if (hasAxis(event, MotionEvent.AXIS_LTRIGGER) || hasAxis(event, MotionEvent.AXIS_BRAKE)) {
            state.axisLt =
                max(raw(event, MotionEvent.AXIS_LTRIGGER), raw(event, MotionEvent.AXIS_BRAKE))
                    .toDouble()
        }
        if (hasAxis(event, MotionEvent.AXIS_RTRIGGER) || hasAxis(event, MotionEvent.AXIS_GAS)) {
            state.axisRt =
                max(raw(event, MotionEvent.AXIS_RTRIGGER), raw(event, MotionEvent.AXIS_GAS))
                    .toDouble()
        }
        val hasHatX = hasAxis(event, MotionEvent.AXIS_HAT_X)
        val hasHatY = hasAxis(event, MotionEvent.AXIS_HAT_Y)
        // A hat axis the device lacks is passed as absent with 0f.
        state.hatButtons = GamepadInputMerge.updateHat(
            state.hatButtons,
            hasHatX,
            if (hasHatX) raw(event, MotionEvent.AXIS_HAT_X) else 0f,
            hasHatY,
            if (hasHatY) raw(event, MotionEvent.AXIS_HAT_Y) else 0f
        )
        logRestTransition(state)
        emit(state)
        return true
    }

    /**
     * Applies the correction to every existing slot whose correctionKey equals this device's
     * profile key; bits already held in keyButtons are not remapped.
     */
    fun setCorrectionForDevice(device: InputDevice?, correction: CorrespondanceManette.Reglage) {
        val profil = CorrespondanceManette.cle(device)
        states.values.filter { it.correctionKey == profil }
            .forEach { it.correction = correction }
        DiagLog.add("gamepad: correction actualisee profil=$profil")
    }

    /**
     * Returns true only when the registry reports the slot's owner released. The state is then
     * dropped and a neutral snapshot is sent whatever the callback returns. The id leaves
     * rejectedDevices first, so a later rejection is logged again.
     */
    fun onDeviceRemoved(deviceId: Int): Boolean {
        rejectedDevices.remove(deviceId)
        val release = registry.release(deviceId) ?: return false
        if (!release.ownerReleased) {
            DiagLog.add("gamepad: endpoint=$deviceId retire, slot=${release.slot} encore actif")
            return false
        }
        states.remove(release.slot)?.clear()
        onSnapshot(GamepadSnapshot.neutral(release.slot))
        DiagLog.add("gamepad: slot=${release.slot} debranche -> neutre envoye")
        return true
    }

    /** Rejoue l'etat courant de chaque slot ; un etat neutre n'est repete que NEUTRAL_REPETITIONS fois. */
    fun reemettre() {
        // Slots are visited in ascending order. Example: after movement the counter is 3; once at
        // rest, the next three calls each send the neutral snapshot and the fourth sends nothing.
        states.values.sortedBy { it.slot }.forEach { state ->
            val snapshot = state.snapshot()
            val shouldSend = if (!snapshot.isNeutral) {
                state.neutralRetries = NEUTRAL_REPETITIONS; true
            } else if (state.neutralRetries > 0) {
                state.neutralRetries--; true
            } else false
            if (shouldSend && onSnapshot(snapshot)) state.last = snapshot
        }
    }

    /**
     * With no slots, one GamepadSnapshot.NEUTRAL is sent. Otherwise each state is cleared but kept
     * in the map, and gets its own neutral snapshot; callback results are ignored.
     */
    fun reset() {
        if (states.isEmpty()) {
            onSnapshot(GamepadSnapshot.NEUTRAL); return
        }
        states.values.sortedBy { it.slot }.forEach { state ->
            state.clear(); onSnapshot(GamepadSnapshot.neutral(state.slot))
        }
    }

    internal fun activeSlots(): Set<Int> = states.keys.toSet()
    /**
     * Logical ids that InputDevice.getDevice no longer resolves are dropped.
     */
    fun devicesForSlot(slot: Int): List<InputDevice> =
        registry.logicalIds(slot).mapNotNull { InputDevice.getDevice(it) }

    private fun stateFor(device: InputDevice?, logicalId: Int): PadState? {
        derniereManette = device
        val identity = identity(device, logicalId)
        val slot = registry.resolve(identity)
        // A null slot means the registry has none left for this identity; the caller consumes the
        // event without emitting.
        if (slot == null) {
            if (rejectedDevices.add(logicalId)) {
                DiagLog.add("gamepad: plus de slot libre, device=$logicalId ignore")
            }
            return null
        }
        val state = states.getOrPut(slot) {
            DiagLog.add("gamepad: slot=$slot attribue device=$logicalId profil=${identity.profileKey}")
            PadState(slot)
        }
        // Also true on first use, since correctionKey starts null. Falls back to a default Reglage
        // when there is no provider or it returns null.
        if (state.correctionKey != identity.profileKey) {
            state.correction = correctionForDevice?.invoke(device) ?: CorrespondanceManette.Reglage()
            state.correctionKey = identity.profileKey
            DiagLog.add("gamepad: slot=$slot correction chargee profil=${identity.profileKey}")
        }
        return state
    }

    /**
     * Descriptor or controller number reads that throw fall back to "" and 0. A null device gives
     * sources 0, so both source flags are false.
     */
    private fun identity(device: InputDevice?, logicalId: Int): AndroidGamepadIdentity {
        val sources = device?.sources ?: 0
        return AndroidGamepadIdentity(
            logicalId,
            runCatching { device?.descriptor.orEmpty() }.getOrDefault(""),
            runCatching { device?.controllerNumber ?: 0 }.getOrDefault(0),
            CorrespondanceManette.cle(device),
            sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD,
            sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        )
    }

    /**
     * last advances only when the callback accepts, so a refused snapshot is offered again on the
     * next emit with the same content.
     */
    private fun emit(state: PadState) {
        val snapshot = state.snapshot()
        if (snapshot == state.last) return
        if (!snapshot.isNeutral) state.neutralRetries = NEUTRAL_REPETITIONS
        if (onSnapshot(snapshot)) state.last = snapshot
    }

    /** Trace les transitions repos<->mouvement des axes. */
    private fun logRestTransition(state: PadState) {
        // Exact zero comparisons hold because axis() snaps values below the threshold to 0.0;
        // triggers use a 0.01 tolerance instead.
        val sticks = state.lx == 0.0 && state.ly == 0.0 && state.rx == 0.0 && state.ry == 0.0
        val atRest = sticks && state.lt < 0.01 && state.rt < 0.01
        if (atRest && !state.wasAtRest) {
            DiagLog.add(
                "gamepad slot=${state.slot} axes: RETOUR AU REPOS " +
                    "(lt=%.2f rt=%.2f)".format(state.lt, state.rt)
            )
        } else if (!atRest && state.wasAtRest) {
            DiagLog.add(
                "gamepad slot=${state.slot} axes: sortie du repos " +
                    "lx=%.2f ly=%.2f rx=%.2f ry=%.2f lt=%.2f rt=%.2f".format(
                        state.lx, state.ly, state.rx, state.ry, state.lt, state.rt
                    )
            )
        }
        state.wasAtRest = atRest
    }

    private fun raw(event: MotionEvent, axis: Int) = event.getAxisValue(axis)
    private fun hasAxis(event: MotionEvent, axis: Int): Boolean =
        event.device?.getMotionRange(axis, event.source) != null

    /**
     * Example: flat 0.02 is raised to 0.06, so a reading of 0.05 returns 0.0; flat 0.4 is capped
     * at 0.25. A missing device or range gives flat 0 and so 0.06.
     */
    private fun axis(event: MotionEvent, axis: Int): Double {
        val value = event.getAxisValue(axis)
        val flat = event.device?.getMotionRange(axis, event.source)?.flat ?: 0f
        val threshold = flat.coerceIn(deadZone.toFloat(), 0.25f)
        return if (abs(value) < threshold) 0.0 else value.toDouble()
    }

    private fun axisOrNull(event: MotionEvent, axis: Int): Double? =
        if (hasAxis(event, axis)) axis(event, axis) else null

    private fun keyCodeToXInput(keyCode: Int): Int? = XInputDepuisKeyCode.bit(keyCode)
    /**
     * True when either the gamepad or the joystick source bits are fully present.
     */
    private fun isGamepad(source: Int): Boolean =
        source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK

    companion object {
        /**
         * Checks connected devices without using slots or state, so it can be called with no
         * reader instance.
         */
        fun anyGamepadConnected(): Boolean {
            val devices = InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
            val hasGamepadSource = { device: InputDevice ->
                device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
            }
            val hasJoystickSource = { device: InputDevice ->
                device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
            }
            // Gamepad + joystick sur le meme peripherique, ou numero de manette avec l'une des deux sources
            val looksLikeGamepad = { device: InputDevice ->
                (hasGamepadSource(device) && hasJoystickSource(device)) ||
                    (device.controllerNumber > 0 && (hasGamepadSource(device) || hasJoystickSource(device)))
            }
            if (devices.any(looksLikeGamepad)) return true
            // Sources gamepad et joystick reparties sur plusieurs peripheriques d'un meme profil
            val groups = devices.groupBy { CorrespondanceManette.cle(it) }
            val hasGamepadLike = groups.values.any { g ->
                val hasG = g.any(hasGamepadSource)
                val hasJ = g.any(hasJoystickSource)
                hasG && hasJ
            }
            if (hasGamepadLike) return true
            return false
        }
    }
}
