package cloud.miridex.lume

internal class VirtualPlayRequest(
    private val cible: ConnectionTarget,
    private val mode: VirtualMode,
    private val application: String?,
    private val usage: VirtualDisplayUsage,
) : suspend (String) -> VirtualPlayResult {
    /**
     * The journal's clientId is the only per-call input; size, refresh rate, application and usage
     * stay fixed.
     */
    override suspend fun invoke(clientId: String): VirtualPlayResult =
        SignalingClient().playVirtualDisplay(
            target = cible,
            width = mode.width,
            height = mode.height,
            refreshHz = mode.refreshHz,
            targetId = application,
            usage = usage,
            clientId = clientId,
        )
}
