package cloud.miridex.lume

enum class CloudDeviceKind {
    HELIO,
    WAKE_BEACON,
    UNSUPPORTED;

    companion object {
        /**
         * Maps the wire text: "helio", empty or absent give HELIO; any unknown text gives
         * UNSUPPORTED.
         */
        fun fromWire(value: String?): CloudDeviceKind = when (value) {
            "helio", "", null -> HELIO
            "wake_beacon" -> WAKE_BEACON
            else -> UNSUPPORTED
        }
    }
}
