/*
 * Finishes a pending quality change by passing finalizeQualityChange callbacks: a check that the
 * session is still current, a session-only apply, a save on the IO dispatcher, a post-save update,
 * and a UI refresh. When it returns true, the quality state is refreshed again.
 */
package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun applyQualityChange(
    activity: MainActivity,
    preset: QualityPreset,
    request: QualityChangeState.Request,
    scope: AndroidSessionPreferenceScope,
    currentTarget: ConnectionTarget,
    accepted: Boolean,
) {
    with(activity) {
        // Captured before any suspension so isCurrent can detect a newer session UI after the
        // save. It also compares the scope and target and checks that the user has not stopped.
        val generation = sessionUiGeneration
        // Built once, so onSaved stores exactly the preferences that were saved.
        val preferences = sessionPreferences.copy(preset)
        val state = qualityChange
        if (
            finalizeQualityChange(
                state = state,
                request = request,
                accepted = accepted,
                isCurrent = {
                    sessionPreferenceScope == scope && target == currentTarget && generation == sessionUiGeneration &&
                        !userStopped
                },
                applyForSession = {
                    sessionQualityOverride = preset
                    qualite = preset
                    sessionAdvancedVideoMode = null
                },
                persist = {
                    withContext(Dispatchers.IO) {
                        // Throws if the job was cancelled, so nothing is saved.
                        ensureActive()
                        sessionPreferencesStore.saveConfirmed(scope, preferences)
                    }
                },
                onSaved = {
                    sessionPreferences = preferences
                    sessionQualityOverride = null
                },
                onSaving = { actualiserEtatQualite() },
            )
        ) {
            actualiserEtatQualite()
        }
    }
}
