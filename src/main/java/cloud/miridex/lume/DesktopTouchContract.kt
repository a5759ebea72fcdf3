package cloud.miridex.lume

import org.json.JSONObject

/**
 * Messages d'entrée envoyés au PC (canal `input`). Chaque message commence par son type
 * (`{"type":"key"`, `{"type":"mouse"`…) : friendInputAllowed décide sur ce préfixe, et
 * AndroidInputDeliveryPolicy lit `click`, `press`, `release` et `phase`.
 */
object DesktopTouchContract {
    /** Longest text message sent at once, in code points. */
    const val TEXT_CHUNK = 64

    /** Three fingers or more, almost still, lifted within this delay: the keyboard gesture. */
    const val KEYBOARD_GESTURE_MS = 450L

    /**
     * A key by its W3C `code` ("KeyA", "Backspace"…). action is "tap" (press then release on the
     * PC), "press" or "release". "__RELEASE_ALL__" asks the PC to release every held key and
     * button.
     */
    fun key(code: String, action: String = "tap"): String = message("key") {
        put("code", code)
        put("action", action)
    }

    /**
     * Relative pointer move, optionally with one button action. button is a full click, press a
     * button going down and release a button going up ("left", "right", "middle", "back",
     * "forward").
     */
    fun mouse(dx: Int = 0, dy: Int = 0, button: String? = null, press: String? = null, release: String? = null): String =
        message("mouse") {
            put("dx", dx)
            put("dy", dy)
            button?.let { put("click", it) }
            press?.let { put("press", it) }
            release?.let { put("release", it) }
        }

    /** Wheel steps; positive dy scrolls down, positive dx scrolls right. */
    fun wheel(dx: Int, dy: Int): String = message("wheel") {
        put("dx", dx)
        put("dy", dy)
    }

    /** Typed text, sent as a keyboard message so that the Friends keyboard right governs it. */
    fun text(chunk: String): String = message("key") {
        put("action", "text")
        put("text", chunk)
    }

    /** Splits typed text into chunks of at most [TEXT_CHUNK] code points, never inside a pair. */
    fun textChunks(typed: String): List<String> {
        val chunks = mutableListOf<String>()
        var start = 0
        while (start < typed.length) {
            val end = runCatching { typed.offsetByCodePoints(start, TEXT_CHUNK) }.getOrDefault(typed.length)
            chunks += typed.substring(start, end)
            start = end
        }
        return chunks
    }

    /**
     * Absolute pen sample: x and y in 0..1 of the remote image, phase "hover", "down", "move",
     * "up" or "cancel".
     */
    fun pen(phase: String, x: Float, y: Float, pressure: Float, barrel: Boolean = false): String = message("pen") {
        put("phase", phase)
        put("x", x.coerceIn(0f, 1f).toDouble())
        put("y", y.coerceIn(0f, 1f).toDouble())
        put("pressure", pressure.coerceIn(0f, 1f).toDouble())
        if (barrel) put("barrel", true)
    }

    /** Three fingers or more, tapped without moving: opens the remote keyboard. */
    fun isKeyboardGesture(maxPointers: Int, moved: Boolean, elapsedMs: Long): Boolean =
        maxPointers >= 3 && !moved && elapsedMs in 0..KEYBOARD_GESTURE_MS

    // The type is put first, so the text starts with {"type":"…" (org.json keeps insertion order).
    private inline fun message(type: String, fill: JSONObject.() -> Unit): String =
        JSONObject().put("type", type).apply(fill).toString()
}
