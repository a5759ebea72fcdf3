/*
 * Maps kind strings from the wire to device kinds.
 */
package cloud.miridex.lume

enum class ProDeviceKind {
    PC,
    VM,
    UNSUPPORTED,
    ;

    companion object {
        /**
         * Only the exact lowercase "pc" and "vm" match; null, "PC" or any other value becomes
         * UNSUPPORTED.
         */
        fun fromWire(value: String?): ProDeviceKind =
            when (value) {
                "pc" -> PC
                "vm" -> VM
                else -> UNSUPPORTED
            }
    }
}
