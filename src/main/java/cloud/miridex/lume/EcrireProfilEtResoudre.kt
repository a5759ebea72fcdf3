/*
 * On the IO dispatcher, writes or clears the profile override for a scope, then returns that
 * scope's resolution against the inherited preferences.
 */
package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.ecrireProfilEtResoudre(
    preferences: AndroidSessionPreferences?,
    scope: AndroidSessionPreferenceScope,
    inherited: AndroidSessionPreferences
): AndroidProfileResolution = withContext(Dispatchers.IO) {
    // Stops before any write if the caller is already cancelled.
    ensureActive()
    // Sans valeur, la surcharge est supprimée ; sinon elle est enregistrée.
    if (preferences == null) {
        sessionPreferencesStore.removeOverrideConfirmed(scope)
    } else {
        sessionPreferencesStore.saveConfirmed(scope, preferences)
    }
    sessionPreferencesStore.resolve(scope, inherited)
}
