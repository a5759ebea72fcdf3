/*
 * Suspending interface for device settings: diagnostic consent, per-usage defaults and appearance,
 * each with matching read and save calls.
 */
package cloud.miridex.lume

/** Suspending access to the device settings storage. */
internal interface DevicePreferencesService {
    suspend fun diagnosticConsent(): Boolean
    suspend fun saveDiagnosticConsent(value: Boolean)
    suspend fun read(usage: NativeSessionUsage): DeviceDefaultsRead
    suspend fun save(usage: NativeSessionUsage, value: DeviceDefaults)
    suspend fun appearance(): DeviceAppearance
    suspend fun saveAppearance(value: DeviceAppearance)
}
