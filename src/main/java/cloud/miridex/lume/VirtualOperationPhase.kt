package cloud.miridex.lume

/** Phase d'une opération d'écran virtuel. */
internal enum class VirtualOperationPhase {
    CREATING,
    ACTIVE,
    RESTORING,
    RELEASING,
    /**
     * Only this phase lifts the creation block in VirtualOperation.
     */
    ABSENT,
}
