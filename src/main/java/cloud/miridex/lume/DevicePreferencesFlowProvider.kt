/*
 * Builds a DevicePreferencesFlow that runs in the activity's lifecycle scope and is backed by an
 * inline service. The service routes reads and saves of per-usage device defaults and appearance
 * to the activity's deviceDefaultsStore, and routes diagnostic consent to DiagConsentement.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DevicePreferencesFlowProvider(private val activity: MainActivity) : () -> DevicePreferencesFlow {
  override fun invoke(): DevicePreferencesFlow = DevicePreferencesFlow(
  context = activity,
  scope = activity.lifecycleScope,
  service = object : DevicePreferencesService {
    // Switches to the IO dispatcher and passes the store both the usage and the activity's legacy
    // session values for that usage.
    override suspend fun read(usage: NativeSessionUsage): DeviceDefaultsRead = withContext(Dispatchers.IO) {
      activity.deviceDefaultsStore.read(usage, activity.valeursLegacySession(usage))
    }
    override suspend fun save(usage: NativeSessionUsage, value: DeviceDefaults) {
      withContext(Dispatchers.IO) { activity.deviceDefaultsStore.save(usage, value) }
    }
    override suspend fun appearance(): DeviceAppearance = withContext(Dispatchers.IO) { activity.deviceDefaultsStore.appearance() }
    override suspend fun saveAppearance(value: DeviceAppearance) {
      withContext(Dispatchers.IO) { activity.deviceDefaultsStore.saveAppearance(value) }
    }
    // Unlike the other members, this read is not moved to Dispatchers.IO and runs on the caller's
    // dispatcher.
    override suspend fun diagnosticConsent(): Boolean = DiagConsentement.actif(activity)
    override suspend fun saveDiagnosticConsent(value: Boolean) {
      withContext(Dispatchers.IO) { DiagConsentement.definirActifConfirme(activity, value) }
    }
  },
  )
}
