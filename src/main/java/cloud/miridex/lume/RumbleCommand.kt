/*
 * Parses a "rumble" JSON message into a command and returns null for any other type. It clamps
 * slot to 0..3, motor strengths to 0..255 and duration to 0..2000 ms, with a 750 ms default.
 */
package cloud.miridex.lume

import org.json.JSONObject

data class RumbleCommand(val slot: Int, val low: Int, val high: Int, val durationMs: Long) {
    companion object {
        fun fromJson(message: JSONObject): RumbleCommand? {
            if (message.optString("t") != "rumble") return null
            return RumbleCommand(
                slot = message.optInt("slot", 0).coerceIn(0, 3),
                low = message.optInt("low", 0).coerceIn(0, 255),
                high = message.optInt("high", 0).coerceIn(0, 255),
                durationMs = message.optLong("duration_ms", 750L).coerceIn(0L, 2000L))
        }
    }
}
