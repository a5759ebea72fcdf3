/*
 * Carries out a chosen audio output for the current connection. It first verifies the request
 * against a freshly fetched output list, then restarts the session on the current screen with that
 * output as override. The choice is saved only after a decoded frame reports the same UI
 * generation seen at decode time. Failures reject the request and refresh the audio state, while
 * cancellation is rethrown.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AudioSourceChoice(
    private val activity: MainActivity,
    private val request: AudioOutputChange.Request,
    private val outputId: String,
    private val currentTarget: ConnectionTarget,
    private val engine: WebRtcSession,
    private val generation: Long,
    private val scope: AndroidSessionPreferenceScope,
) {
    suspend fun CoroutineScope.execute() {
        try {
            activity.audioChange.verify(
                request,
                current = ChoisirSourceAudioEligibleCheck(activity, currentTarget, engine, generation, scope),
                read = { activity.signaling.fetchAudioOutputs(currentTarget) }
            )
            if (!activity.relancerSurEcran(
                    activity.ecranCourant,
                    audioOutputOverride = outputId,
                    onFrameDecoded = { frameGeneration ->
                        val completionGeneration = activity.sessionUiGeneration
                        val preferences = activity.sessionPreferences.copy(audioOutputId = outputId)
                        activity.lifecycleScope.launch {
                        // The second argument compares the frame's generation with the one
                        // captured at decode, so a frame from generation 4 seen at generation 5
                        // gives false. The current check is evaluated again by finish before it
                        // persists.
                        val completed = activity.audioChange.finish(
                            request,
                            frameGeneration == completionGeneration,
                            current = {
                                activity.target == currentTarget &&
                                    activity.session === engine &&
                                    activity.sessionPreferenceScope == scope &&
                                    completionGeneration == activity.sessionUiGeneration &&
                                    !activity.userStopped
                            },
                            persist = {
                                withContext(Dispatchers.IO) {
                                    // Stops here if the launch was cancelled while switching to
                                    // the IO dispatcher, so nothing is saved.
                                    coroutineContext.ensureActive()
                                    activity.sessionPreferencesStore.saveConfirmed(scope, preferences)
                                }
                            },
                            onSaved = { activity.sessionPreferences = preferences },
                            changed = { activity.actualiserEtatAudio() }
                        )
                        // A completed change refreshes the audio state once more after finish
                        // returns true.
                        if (completed) activity.actualiserEtatAudio()
                        }
                    },
                    onRestart = { restarted ->
                        // A failed restart never decodes a frame: the pending request is settled here.
                        if (!restarted && activity.audioChange.pending == request) {
                            activity.audioChange.reject(request)
                            activity.actualiserEtatAudio()
                        }
                    }
                )
            ) {
                // A false return from the restart call is treated as another reconnection already
                // running, and nothing is saved.
                activity.audioChange.reject(request, "Une autre reconnexion est en cours. Aucun choix audio mémorisé.")
                activity.actualiserEtatAudio()
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not reported as a failed verification.
            throw error
        } catch (_: Exception) {
            // Only a request that is still pending is rejected, so a newer request is left alone.
            if (activity.audioChange.pending == request) {
                activity.audioChange.reject(request, "Source audio non vérifiée. Actualise les sorties ; aucune nouvelle connexion ni mémorisation demandée.")
                activity.actualiserEtatAudio()
            }
        }
    }
}
