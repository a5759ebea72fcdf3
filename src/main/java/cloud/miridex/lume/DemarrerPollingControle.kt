package cloud.miridex.lume

/**
 * Passes the check, handler, done and receive callbacks, all built from this controller session,
 * to pollNativeControlRequests, with ControlPollingFailureLogger for errors.
 */
internal suspend fun MainActivity.demarrerPollingControle(
    owner: LabCampaignContext,
    engine: WebRtcSession,
    controllerSessionId: String,
    cible: ConnectionTarget,
)
= pollNativeControlRequests(ControlPollingCondition(this, owner, engine, controllerSessionId), PendingControlTransfersFetcher(this, cible, controllerSessionId), ControlRevokedHandler(this, controllerSessionId), ControlRequestHandler(this, cible, controllerSessionId), ControlPollingFailureLogger)
