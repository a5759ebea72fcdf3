package cloud.miridex.lume

import org.json.JSONObject

/** A validated remote text-focus status message. */
data class RemoteTextFocusMessage(val kind: RemoteTextFocusKind) {
    companion object {
        /** Parses version 1; returns null for anything else. */
        fun fromJson(value: JSONObject): RemoteTextFocusMessage? {
            // A missing type or version fails this check, since optInt defaults to 0.
            if (value.optString("t") != "remote_focus" || value.optInt("v") != 1) {
                return null
            }
            // Unrecognised kinds are rejected rather than mapped to UNKNOWN.
            val kind = RemoteTextFocusKind.fromWire(value.optString("kind")) ?: return null
            return RemoteTextFocusMessage(kind)
        }
    }
}
