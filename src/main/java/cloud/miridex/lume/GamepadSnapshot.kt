/*
 * Holds one gamepad input frame with sticks, triggers and a button mask, and serialises it to a
 * JSON message of type "gamepad". isNeutral is true only when every field except slot is exactly
 * zero.
 */
package cloud.miridex.lume

import kotlin.ranges.coerceIn
import org.json.JSONObject

data class GamepadSnapshot(
    val slot: Int = 0,
    val lx: Double = 0.0,
    val ly: Double = 0.0,
    val rx: Double = 0.0,
    val ry: Double = 0.0,
    val lt: Double = 0.0,
    val rt: Double = 0.0,
    val buttons: Int = 0,
) {
    val isNeutral: Boolean
        get() = lx == 0.0 && ly == 0.0 && rx == 0.0 && ry == 0.0 && lt == 0.0 && rt == 0.0 && buttons == 0

    fun toJson(inputSequence: Long? = null): String = JSONObject().apply {
        put("type", "gamepad")
        // Slot 0 is left out of the JSON; only slots 1 to 3 are written.
        if (slot in 1..3) put("slot", slot)
        put("lx", lx)
        put("ly", ly)
        put("rx", rx)
        put("ry", ry)
        put("lt", lt)
        put("rt", rt)
        // Pas de coercition Int -> Short : masque 16 bits uniquement.
        put("buttons", buttons and 0xFFFF)
        // The sequence field is written only for positive values; null, zero and negative values
        // are dropped.
        inputSequence?.takeIf { it > 0L }?.let { put("_lumeInputSeq", it) }
    }.toString()

    companion object {
        val NEUTRAL = GamepadSnapshot()

        // Out-of-range slots are clamped: neutral(7) gives slot 3, neutral(-1) gives slot 0.
        fun neutral(slot: Int): GamepadSnapshot = NEUTRAL.copy(slot = slot.coerceIn(0, 3))
    }
}
