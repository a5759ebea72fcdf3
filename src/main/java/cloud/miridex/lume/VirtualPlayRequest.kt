package cloud.miridex.lume

private class VirtualPlayRequest(
    private val cible: ConnectionTarget,
    private val mode: VirtualMode,
    private val application: String,
    private val usage: VirtualDisplayUsage,
) : suspend (String) -> VirtualPlayResult {
    /**
     * The codec preference is the only per-call input; size, refresh rate, application and usage
     * stay fixed.
     */
    override suspend fun invoke(preference: String): VirtualPlayResult =
        SignalingClient().playVirtualDisplay(
            cible = cible,
            width = mode.width,
            height = mode.height,
            refreshHz = mode.refreshHz,
            application = application,
            displayUsage = usage,
            videoCodec = preference,
        )
}
