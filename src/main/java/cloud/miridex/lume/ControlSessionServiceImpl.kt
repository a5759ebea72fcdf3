/*
 * Control-transfer service bound to one session id. Each of its four suspend calls first confirms
 * that the session is still current, then forwards the request to the activity's signaling client
 * with a resolved connection target.
 */
package cloud.miridex.lume

internal class ControlSessionServiceImpl(
    private val activity: MainActivity,
    private val fallbackSource: ConnectionTarget,
    private val owner: LabCampaignContext,
    private val engine: WebRtcSession,
    private val id: String,
    private val controller: Boolean,
) : SessionControlService {
    /**
     * If the session is stale, check throws IllegalStateException, so no signaling request is
     * sent. Otherwise the activity's live target is used, and the constructor's fallback is used
     * only when that target is null.
     */
    private fun source(): ConnectionTarget {
        check(
            MainActivity.ouvrirControleSessionCurrent(
                activity = activity,
                owner = owner,
                engine = engine,
                id = id,
                controller = controller,
            )
        )
        return activity.target ?: fallbackSource
    }

    override suspend fun request(): NativeControlTransferRequest =
        activity.signaling.requestControlTransfer(source(), id)

    override suspend fun pending(): List<NativeControlTransferRequest> =
        activity.signaling.pendingControlTransfers(source(), id)

    override suspend fun status(requestId: String): NativeControlTransferRequest =
        activity.signaling.controlTransferStatus(source(), id, requestId)

    override suspend fun decide(
        requestId: String,
        accepted: Boolean,
    ): NativeControlTransferRequest = activity.signaling.decideControlTransfer(source(), id, requestId, accepted)
}
