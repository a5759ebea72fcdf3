package cloud.miridex.lume

private class VirtualDisplayFetch(
    private val cible: ConnectionTarget,
    private val mode: VirtualMode,
    private val usage: VirtualDisplayUsage,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Uses a new SignalingClient on each call and passes the result to requireCreation.
        requireCreation(SignalingClient().fetchVirtualDisplay(cible), mode, usage)
    }
}
