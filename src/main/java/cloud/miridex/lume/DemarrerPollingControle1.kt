package cloud.miridex.lume

/**
 * Passes the check, handler, done and receive callbacks, all built from this controller session,
 * to pollNativeControlRequests, with DemarrerPollingControle5 for errors.
 */
internal suspend fun MainActivity.demarrerPollingControle(
    owner: LabCampaignContext,
    engine: WebRtcSession,
    controllerSessionId: String,
    cible: ConnectionTarget,
)
= pollNativeControlRequests(demarrerPollingControleCheck(owner, engine, controllerSessionId), demarrerPollingControleHandler(cible, controllerSessionId), demarrerPollingControleDone(controllerSessionId), demarrerPollingControleReceive(cible, controllerSessionId), DemarrerPollingControle5)
