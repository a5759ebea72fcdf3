/*
 * Resolves session preferences for a scope on the IO dispatcher, passing fallback to the store's
 * resolve call.
 */
package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.lireProfilResolution(
    scope: AndroidSessionPreferenceScope,
    fallback: AndroidSessionPreferences,
): AndroidProfileResolution = withContext(Dispatchers.IO) {
    sessionPreferencesStore.resolve(scope, fallback)
}
