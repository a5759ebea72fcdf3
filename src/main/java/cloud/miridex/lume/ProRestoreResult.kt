package cloud.miridex.lume

/** Result of a client restore. */
data class ProRestoreResult(
    val state: ProRestoreState,
) {
    val restored: Boolean get() = state == ProRestoreState.RESTORED
}
