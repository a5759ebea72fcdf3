package cloud.miridex.lume

/**
 * Kind of remote text focus reported by the agent, with its wire value.
 */
enum class RemoteTextFocusKind(val wireValue: String) {
    EDIT("edit"),
    DOCUMENT("document"),
    NONE("none"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Returns null for null or any unlisted value, and matching is case-sensitive.
         */
        fun fromWire(value: String?): RemoteTextFocusKind? =
            entries.firstOrNull { it.wireValue == value }
    }
}
