package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private suspend fun applyQualityChange(
    activity: MainActivity,
    preset: QualityPreset,
    request: QualityChangeState.Request,
    scope: AndroidSessionPreferenceScope,
    currentTarget: ConnectionTarget,
    accepted: Boolean,
) {
    with(activity) {
        // Captured before any suspension so the current check rejects results after the session
        // changes or the user stops.
        val generation = sessionUiGeneration
        // Built from the preferences at call time, so the saved value is the preset applied to
        // that snapshot.
        val preferences = sessionPreferences.copy(preset)
        val state = qualityChange
        if (
            finalizeQualityChange(
                state = state,
                request = request,
                accepted = accepted,
                current = {
                    sessionPreferenceScope == scope && target == currentTarget && generation == sessionUiGeneration &&
                        !userStopped
                },
                applyLocally = {
                    sessionQualityOverride = preset
                    qualite = preset
                    sessionAdvancedVideoMode = null
                },
                save = {
                    withContext(Dispatchers.IO) {
                        // Skips the write if the coroutine was cancelled before the IO switch
                        // completed.
                        ensureActive()
                        sessionPreferencesStore.saveConfirmed(scope, preferences)
                    }
                },
                commitConfirmed = {
                    sessionPreferences = preferences
                    sessionQualityOverride = null
                },
                render = { actualiserEtatQualite() },
            )
        ) {
            actualiserEtatQualite()
        }
    }
}
