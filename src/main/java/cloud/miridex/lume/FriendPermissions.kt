/*
 * Holds the rights a host grants a friend and converts them to and from the service's JSON,
 * clamping the participant limit to 1..4 in both directions. The two directions are not symmetric:
 * toJson always writes clipboard and file_transfer as false, and fromJson ignores those keys.
 */
package cloud.miridex.lume

import kotlin.ranges.coerceIn
import org.json.JSONArray
import org.json.JSONObject

data class FriendPermissions(
    val video: Boolean = true,
    val audio: Boolean = false,
    val gamepad: Boolean = true,
    val keyboard: Boolean = false,
    val mouse: Boolean = false,
    val maxParticipants: Int = 1,
    val allowedTargets: List<String> = emptyList(),
) {
    /**
     * Builds the outgoing payload. For example, maxParticipants 7 is written as 4 and 0 as 1,
     * while the object itself keeps its stored value.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("video", video)
        .put("audio", audio)
        .put("gamepad", gamepad)
        .put("keyboard", keyboard)
        .put("mouse", mouse)
        .put("clipboard", false)
        .put("file_transfer", false)
        .put("max_participants", maxParticipants.coerceIn(1, 4))
        .put("allowed_targets", JSONArray(allowedTargets))

    companion object {
        // Each flag is true only when the JSON holds the boolean true, so a missing key reads as
        // false even where the constructor defaults to true. Blank target entries are dropped.
        fun fromJson(json: JSONObject): FriendPermissions {
            val targets = json.optJSONArray("allowed_targets") ?: JSONArray()
            return FriendPermissions(
                video = json.opt("video") == true,
                audio = json.opt("audio") == true,
                gamepad = json.opt("gamepad") == true,
                keyboard = json.opt("keyboard") == true,
                mouse = json.opt("mouse") == true,
                maxParticipants = json.optInt("max_participants", 1).coerceIn(1, 4),
                allowedTargets = (0 until targets.length()).mapNotNull { index ->
                    targets.optString(index).takeIf { it.isNotBlank() }
                },
            )
        }
    }
}
