/*
 * Decides whether a JSON input event needs the reliable control channel: key events always do,
 * mouse events only with a non-null click, press or release field, and pen events only in phase
 * down, up or cancel.
 */
package cloud.miridex.lume

import org.json.JSONObject

object AndroidInputDeliveryPolicy {
    /**
     * Malformed JSON makes parsing throw, and runCatching turns that into false.
     */
    fun requiresReliableControl(json: String): Boolean = runCatching {
        val value = JSONObject(json)
        requiresReliableControlFields(
            type = value.optString("type"),
            hasMouseAction = listOf("click", "press", "release").any { value.has(it) && !value.isNull(it) },
            penPhase = value.optString("phase").ifBlank { null },
        )
    }.getOrDefault(false)

    internal fun requiresReliableControlFields(type: String?, hasMouseAction: Boolean = false, penPhase: String? = null): Boolean = when (type) {
        "mouse" -> hasMouseAction
        "pen" -> penPhase == "down" || penPhase == "up" || penPhase == "cancel"
        "key" -> true
        else -> false
    }
}
