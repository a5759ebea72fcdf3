/*
 * Maps control-transfer states to the strings used on the wire.
 */
package cloud.miridex.lume

internal enum class NativeControlTransferState(val wireValue: String) {
    PENDING("pending"),
    APPROVED("approved"),
    DENIED("denied"),
    CONSUMED("consumed"),
    EXPIRED("expired");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "PENDING" or any unknown value falls back to
         * EXPIRED.
         */
        fun fromWire(value: String): NativeControlTransferState =
            entries.firstOrNull { it.wireValue == value } ?: EXPIRED
    }
}
