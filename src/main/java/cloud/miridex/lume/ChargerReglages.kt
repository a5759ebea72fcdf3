/*
 * Loads the data for the settings panel of a remote session, then shows the panel. It fetches the
 * monitor list and the audio outputs, turning any failure other than cancellation into a fallback.
 * Before touching any UI state, it checks again that the same load request, target and session are
 * still current. Only then does it hide the session overlays, copy permissions and preferences
 * into the settings view, and make that view visible with focus.
 */
package cloud.miridex.lume

import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.chargerReglages(target: ConnectionTarget, generation: Long, sourceSession: WebRtcSession, sourceGeneration: Long) {
    // If the monitor fetch fails, the fallback has current -1 and no outputs, so the `>= 0` check
    // below leaves ecranCourant untouched.
    val response = try { SignalingClient().fetchMonitors(target) } catch (error: Exception) {
        // Cancellation is rethrown so that a cancelled load stops instead of showing fallback
        // data.
        if (error is CancellationException) throw error
        DiagLog.add("réglages: écrans indisponibles : ${error.message}")
        MonitorsResponse(-1, emptyList())
    }
    var outputsError: String? = null
    // An agent that is too old gets its own message and is not logged. A non-null outputsError
    // marks the list as unknown rather than empty.
    val outputs = try { SignalingClient().fetchAudioOutputs(target).outputs } catch (_: AgentTropAncienException) {
        outputsError = "Mets Helio à jour pour choisir la sortie audio depuis cette app."; emptyList()
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        outputsError = "Sorties audio indisponibles. Le choix mémorisé n'a pas été modifié."
        DiagLog.add("réglages: sorties audio indisponibles : ${error.message}"); emptyList()
    }
    // Drop the result if the settings request, target or session changed in the meantime.
    if (!kotlinx.coroutines.currentCoroutineContext().isActive ||
        generation != settingsLoadGeneration ||
        this.target != target ||
        this.session !== sourceSession ||
        sessionUiGeneration != sourceGeneration
    ) return
    // This stays null when the fetch failed, so an unknown list is kept apart from a real empty
    // one.
    settingsAudioOutputs = outputs.takeIf { outputsError == null }
    // A screen already chosen is never overwritten. Only the first valid server index fills it.
    if (ecranCourant == null && response.current >= 0) ecranCourant = response.current
    // This is the width of the selected monitor. It is null when that monitor is absent or its
    // width is 0 or less.
    settingsSourceWidth = response.outputs.firstOrNull { it.index == (ecranCourant ?: response.current) }
        ?.width?.takeIf { it > 0 }
    launcher.visibility = View.GONE
    runningAppsPanel.visibility = View.GONE
    masquerControlesTactiles()
    hud.visibility = View.GONE
    menuPill.visibility = View.GONE
    reglages.hostActionsAllowed = session?.canControl == true
    reglages.displayActionsAllowed = activeFriendInviteId == null
    // Null friend permissions mean no restriction, so the mouse default is true.
    reglages.mouseActionsAllowed = session?.canControl == true && (activeFriendPermissions?.mouse ?: true)
    reglages.gyroAvailable = gyroAim.isAvailable && (activeFriendPermissions?.mouse ?: true)
    reglages.imageFill = desktopTouch.imageFill
    reglages.displayMessage = displayOfferState?.message
    actualiserEtatQualite()
    reglages.controlSummary = if (session?.canControl == true) {
        "Tu contrôles ce PC."
    } else {
        "Spectateur : clavier, souris et manette distants indisponibles."
    }
    reglages.afficher(
        response.outputs,
        ecranCourant ?: response.current,
        sessionUsage,
        qualite,
        session?.muet == true,
        touchpad.haptique,
        outputs,
        effectiveAudioOutput(),
        outputsError,
        orientationMode,
    )
    actualiserEtatAudio()
    // The frame is raised after becoming visible so it draws above the session views.
    reglages.visibility = View.VISIBLE; settingsFrame?.bringToFront(); syncGyroAim(); reglages.donnerLeFocus()
}
