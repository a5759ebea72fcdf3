/*
 * The three evidence positions, each with a short display label.
 */
package cloud.miridex.lume

internal enum class NativeLatencyEvidenceSlot(val label: String) {
    BEGINNING("début"),
    MIDDLE("milieu"),
    END("fin"),
}
