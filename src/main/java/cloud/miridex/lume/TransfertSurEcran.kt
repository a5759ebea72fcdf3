/*
 * Switches the streamed display mid-session by fetching TURN servers, closing the engine and
 * reconnecting it to the requested display, then recording the new session id and display. After
 * each suspending step, isCurrentTransfert checks that the scope is active, both generations and
 * the target are unchanged and the user has not stopped. If any check fails, the function returns
 * quietly. On failure it reports false, tries to restore spectator mode, uploads a diagnostic,
 * handles the offer failure and shows a toast. In every case finirBascule runs, and a relaunch
 * follows only when recovery reports true.
 */
package cloud.miridex.lume

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Bascule de l'écran émis pendant une session active : le moteur est fermé puis la
 * connexion WebRTC est renégociée vers l'écran demandé. En cas d'échec, la session
 * tente de revenir en spectateur.
 */
internal suspend fun MainActivity.transfererSurEcran(
    scope: CoroutineScope,
    basculeGeneration: Long,
    sessionUiGeneration: Long,
    cible: ConnectionTarget,
    engine: WebRtcSession,
    sessionRequest: CompatibilityRequest,
    deviceProfile: DeviceProfile,
    videoDisplayId: Int?,
    requestedQuality: QualityPreset,
    audioOutput: String,
    advancedVideoMode: AdvancedVideoMode,
    basculeResult: (suspend (Boolean) -> Unit)?,
) {
    // Set only in the failure path and read after finally to decide on a relaunch.
    var recoveryFailed = false
    try {
        // Serveurs TURN seulement pour un compte connecté, hors connexion IP directe.
        val turnServers = if (cloud.isLoggedIn() && cible !is ConnectionTarget.DirectIP) {
            cloud.turnServers()
        } else {
            emptyList()
        }
        // Checked after the suspending TURN fetch and before close, so a superseded or cancelled
        // switch leaves the running stream untouched.
        if (!isCurrentTransfert(scope, basculeGeneration, sessionUiGeneration, cible)) return
        engine.close()
        val reponse = engine.connect(
            target = cible,
            signaling = signaling,
            profile = deviceProfile,
            monitor = videoDisplayId,
            qualite = requestedQuality,
            extraIceServers = turnServers,
            audioOutputId = audioOutput,
            advancedVideoMode = advancedVideoMode,
            streamPreferencesOverride = sessionRequest.streaming,
        )
            // connect suspends, so the switch may have gone stale meanwhile, and then its response
            // is never stored.
            if (!isCurrentTransfert(scope, basculeGeneration, sessionUiGeneration, cible)) return
            sessionId = reponse
            // A null display id keeps the previous ecranCourant.
            if (videoDisplayId != null) ecranCourant = videoDisplayId
            basculeResult?.invoke(true)
            // basculeResult is itself suspending, so currency is checked again before logging and
            // the multi-receiver refresh.
            if (!isCurrentTransfert(scope, basculeGeneration, sessionUiGeneration, cible)) return
            DiagLog.add(
                "session: offre de bascule acceptée sur l'écran $videoDisplayId " +
                    "(id=$reponse), réception à vérifier",
            )
            rafraichirSupportMultiRecepteur(engine, cible, this, LabCampaignContext(engine, cible, activeCloudDevice?.id, sessionUiGeneration, loginGeneration))
    } catch (e: CancellationException) {
        // L'annulation est propagée telle quelle.
            throw e
    } catch (e: Exception) {
        // A stale failure produces no callback, diagnostic or toast, though finally still runs.
        if (!isCurrentTransfert(scope, basculeGeneration, sessionUiGeneration, cible)) return
        basculeResult?.invoke(false)
        DiagLog.add("session: bascule ÉCHOUÉE — ${e.message}")
        // The Boolean stored here triggers relancerSurEcran after finally when true.
        recoveryFailed = engine.restoreSpectatorAfterFailedTransfer()
        // Rapport de diagnostic de l'échec.
        DiagUpload.envoyer(this, cloud, "échec-bascule", cible)
        gererEchecOffre(cible, e, sessionRequest, videoDisplayId, true)
        Toast.makeText(
            this,
            MessageErreur.pour(this, e, "changer de flux"),
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        // Runs on success, failure, early return and cancellation alike.
        finirBascule(basculeGeneration)
    }
    if (!isCurrentTransfert(scope, basculeGeneration, sessionUiGeneration, cible)) return
    // Relaunching happens after finally so that the busy flag for this generation is already
    // cleared.
    if (recoveryFailed) {
        Toast.makeText(this, "Transfert non appliqué · retour en spectateur", Toast.LENGTH_LONG)
            .show()
        relancerSurEcran(ecranCourant)
    }
}

/** Vrai tant que cette bascule reste celle en cours, pour la même session et la même cible. */
private fun MainActivity.isCurrentTransfert(
    scope: CoroutineScope,
    basculeGeneration: Long,
    sessionUiGeneration: Long,
    cible: ConnectionTarget,
): Boolean = scope.isActive &&
    basculeGeneration == this.basculeGeneration &&
    sessionUiGeneration == this.sessionUiGeneration &&
    target == cible &&
    !userStopped

/**
 * Clears state only for the newest switch. For example, if switch 3 finishes after switch 4 began,
 * 3 ≠ 4 and switch 4 keeps its flag and job.
 */
private fun MainActivity.finirBascule(basculeGeneration: Long) {
    if (basculeGeneration == this.basculeGeneration) {
        basculeEnCours = false
        basculeJob = null
    }
}
