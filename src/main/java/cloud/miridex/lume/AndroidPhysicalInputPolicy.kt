/*
 * Classifies Android input events and translates them into the strings the router sends. It
 * decides whether a source is a mouse or a physical keyboard, maps key events to W3C-style code
 * names such as "KeyA", and names mouse buttons. Key translation tries the scan-code table first,
 * then the key-code ranges and table. Every source check goes through sourceMatches. The object
 * holds only immutable tables, so its functions can be called in any order.
 */
package cloud.miridex.lume

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

object AndroidPhysicalInputPolicy {
    val unbufferedSources = 0x1F

    /**
     * These are inclusive ranges of gamepad button key codes. A key in either range is never
     * treated as keyboard input, even when the source carries the keyboard bits.
     */
    private val controllerKeyRange = KeyEvent.KEYCODE_BUTTON_A..KeyEvent.KEYCODE_BUTTON_MODE
    private val genericControllerKeyRange = KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_16
    /**
     * isPhysicalKeyboardSource returns false for these keys, so home, back, power and volume are
     * never routed as keyboard input.
     */
    private val localOnlyKeys = setOf(
        KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_POWER,
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_MUTE,
    )
    /**
     * keyCodeToW3c consults this table only after its letter, digit, F-key and numpad ranges all
     * miss.
     */
    private val androidKeyToW3c = mapOf(
        KeyEvent.KEYCODE_ESCAPE to "Escape", KeyEvent.KEYCODE_TAB to "Tab",
        KeyEvent.KEYCODE_CAPS_LOCK to "CapsLock", KeyEvent.KEYCODE_ENTER to "Enter",
        KeyEvent.KEYCODE_DEL to "Backspace", KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
        KeyEvent.KEYCODE_SPACE to "Space",
        KeyEvent.KEYCODE_DPAD_UP to "ArrowUp", KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown",
        KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft", KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
        KeyEvent.KEYCODE_MOVE_HOME to "Home", KeyEvent.KEYCODE_MOVE_END to "End",
        KeyEvent.KEYCODE_PAGE_UP to "PageUp", KeyEvent.KEYCODE_PAGE_DOWN to "PageDown",
        KeyEvent.KEYCODE_INSERT to "Insert",
        KeyEvent.KEYCODE_SHIFT_LEFT to "ShiftLeft", KeyEvent.KEYCODE_SHIFT_RIGHT to "ShiftRight",
        KeyEvent.KEYCODE_CTRL_LEFT to "ControlLeft", KeyEvent.KEYCODE_CTRL_RIGHT to "ControlRight",
        KeyEvent.KEYCODE_ALT_LEFT to "AltLeft", KeyEvent.KEYCODE_ALT_RIGHT to "AltRight",
        KeyEvent.KEYCODE_META_LEFT to "MetaLeft", KeyEvent.KEYCODE_META_RIGHT to "MetaRight",
        KeyEvent.KEYCODE_GRAVE to "Backquote", KeyEvent.KEYCODE_MINUS to "Minus",
        KeyEvent.KEYCODE_EQUALS to "Equal", KeyEvent.KEYCODE_LEFT_BRACKET to "BracketLeft",
        KeyEvent.KEYCODE_RIGHT_BRACKET to "BracketRight", KeyEvent.KEYCODE_BACKSLASH to "Backslash",
        KeyEvent.KEYCODE_SEMICOLON to "Semicolon", KeyEvent.KEYCODE_APOSTROPHE to "Quote",
        KeyEvent.KEYCODE_COMMA to "Comma", KeyEvent.KEYCODE_PERIOD to "Period",
        KeyEvent.KEYCODE_SLASH to "Slash", KeyEvent.KEYCODE_NUM_LOCK to "NumLock",
        KeyEvent.KEYCODE_SCROLL_LOCK to "ScrollLock",
        KeyEvent.KEYCODE_SYSRQ to "PrintScreen", KeyEvent.KEYCODE_BREAK to "Pause",
        KeyEvent.KEYCODE_MENU to "ContextMenu",
        KeyEvent.KEYCODE_NUMPAD_ADD to "NumpadAdd",
        KeyEvent.KEYCODE_NUMPAD_SUBTRACT to "NumpadSubtract",
        KeyEvent.KEYCODE_NUMPAD_MULTIPLY to "NumpadMultiply",
        KeyEvent.KEYCODE_NUMPAD_DIVIDE to "NumpadDivide",
        KeyEvent.KEYCODE_NUMPAD_ENTER to "NumpadEnter",
        KeyEvent.KEYCODE_NUMPAD_DOT to "NumpadDecimal",
    )

    // Android KeyEvent.getScanCode() values are Linux input-event-codes.
    private val linuxScanToW3c = mapOf(
        1 to "Escape", 2 to "Digit1", 3 to "Digit2", 4 to "Digit3", 5 to "Digit4",
        6 to "Digit5", 7 to "Digit6", 8 to "Digit7", 9 to "Digit8", 10 to "Digit9",
        11 to "Digit0", 12 to "Minus", 13 to "Equal", 14 to "Backspace", 15 to "Tab",
        16 to "KeyQ", 17 to "KeyW", 18 to "KeyE", 19 to "KeyR", 20 to "KeyT",
        21 to "KeyY", 22 to "KeyU", 23 to "KeyI", 24 to "KeyO", 25 to "KeyP",
        26 to "BracketLeft", 27 to "BracketRight", 28 to "Enter", 29 to "ControlLeft",
        30 to "KeyA", 31 to "KeyS", 32 to "KeyD", 33 to "KeyF", 34 to "KeyG",
        35 to "KeyH", 36 to "KeyJ", 37 to "KeyK", 38 to "KeyL", 39 to "Semicolon",
        40 to "Quote", 41 to "Backquote", 42 to "ShiftLeft", 43 to "Backslash",
        44 to "KeyZ", 45 to "KeyX", 46 to "KeyC", 47 to "KeyV", 48 to "KeyB",
        49 to "KeyN", 50 to "KeyM", 51 to "Comma", 52 to "Period", 53 to "Slash",
        54 to "ShiftRight", 55 to "NumpadMultiply", 56 to "AltLeft", 57 to "Space",
        58 to "CapsLock", 59 to "F1", 60 to "F2", 61 to "F3", 62 to "F4",
        63 to "F5", 64 to "F6", 65 to "F7", 66 to "F8", 67 to "F9", 68 to "F10",
        69 to "NumLock", 70 to "ScrollLock", 71 to "Numpad7", 72 to "Numpad8",
        73 to "Numpad9", 74 to "NumpadSubtract", 75 to "Numpad4", 76 to "Numpad5",
        77 to "Numpad6", 78 to "NumpadAdd", 79 to "Numpad1", 80 to "Numpad2",
        81 to "Numpad3", 82 to "Numpad0", 83 to "NumpadDecimal", 87 to "F11",
        88 to "F12", 96 to "NumpadEnter", 97 to "ControlRight", 98 to "NumpadDivide",
        99 to "PrintScreen", 100 to "AltRight", 102 to "Home", 103 to "ArrowUp",
        104 to "PageUp", 105 to "ArrowLeft", 106 to "ArrowRight", 107 to "End",
        108 to "ArrowDown", 109 to "PageDown", 110 to "Insert", 111 to "Delete",
        119 to "Pause", 125 to "MetaLeft", 126 to "MetaRight", 127 to "ContextMenu",
    )

    /**
     * Returns true when the source fully contains any one of the mouse, relative-mouse or touchpad
     * constants.
     */
    fun isMouseSource(source: Int): Boolean = source.sourceMatches(InputDevice.SOURCE_MOUSE) ||
        source.sourceMatches(InputDevice.SOURCE_MOUSE_RELATIVE) ||
        source.sourceMatches(InputDevice.SOURCE_TOUCHPAD)

    /**
     * All of these must hold: the source carries the keyboard bits, it carries none of the
     * gamepad, joystick or d-pad bits, and the key is neither a controller button nor local-only.
     * A gamepad that also reports keyboard bits is therefore rejected.
     */
    fun isPhysicalKeyboardSource(source: Int, keyCode: Int): Boolean {
        val keyboard = source.sourceMatches(InputDevice.SOURCE_KEYBOARD)
        val dpad = source.sourceMatches(InputDevice.SOURCE_GAMEPAD) ||
            source.sourceMatches(InputDevice.SOURCE_JOYSTICK) ||
            source.sourceMatches(InputDevice.SOURCE_DPAD)
        return keyboard &&
            !dpad &&
            keyCode !in controllerKeyRange &&
            keyCode !in genericControllerKeyRange &&
            keyCode !in localOnlyKeys
    }

    /**
     * Scan code takes precedence: scan 30 gives "KeyA" whatever key code comes with it. An
     * unmapped scan code with KEYCODE_C falls back to "KeyC". Null means neither lookup knows the
     * key.
     */
    fun w3cCode(scanCode: Int, keyCode: Int): String? =
        linuxScanToW3c[scanCode] ?: keyCodeToW3c(keyCode)

    /**
     * Matches a single mask exactly, so a value with two buttons set yields null. syncButtons
     * passes one bit at a time.
     */
    fun mouseButtonName(mask: Int): String? = when (mask) {
        MotionEvent.BUTTON_PRIMARY -> "left"
        MotionEvent.BUTTON_SECONDARY -> "right"
        MotionEvent.BUTTON_TERTIARY -> "middle"
        MotionEvent.BUTTON_BACK -> "back"
        MotionEvent.BUTTON_FORWARD -> "forward"
        else -> null
    }

    fun isKeyboardTap(maxPointers: Int, moved: Boolean, elapsedMs: Long): Boolean =
        DesktopTouchContract.isKeyboardGesture(maxPointers, moved, elapsedMs)

    /**
     * The arithmetic relies on the codes being consecutive within each range. KEYCODE_D is
     * KEYCODE_A plus 3, so 'A' + 3 gives "KeyD". KEYCODE_F5 gives 4 + 1, which is "F5".
     */
    private fun keyCodeToW3c(keyCode: Int): String? = when (keyCode) {
        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> "Key${'A' + (keyCode - KeyEvent.KEYCODE_A)}"
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> "Digit${keyCode - KeyEvent.KEYCODE_0}"
        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> "F${keyCode - KeyEvent.KEYCODE_F1 + 1}"
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
            "Numpad${keyCode - KeyEvent.KEYCODE_NUMPAD_0}"
        else -> androidKeyToW3c[keyCode]
    }

    /**
     * Every bit of expected must be set in the source; overlap on just some bits is not a match.
     */
    private fun Int.sourceMatches(expected: Int): Boolean = (this and expected) == expected
}
