/*
 * Outcomes of reading a sensitive value: three cases carry recovered clear text and two carry
 * none, so a when over them can be exhaustive.
 */
package cloud.miridex.lume

internal sealed class SensitiveReadResolution {
    data class EncryptedValue(val clearText: String) : SensitiveReadResolution()

    data class MigrationCandidate(val clearText: String) : SensitiveReadResolution()

    data class LegacyFallback(val clearText: String) : SensitiveReadResolution()

    data object LoggedOut : SensitiveReadResolution()
    data object Missing : SensitiveReadResolution()
}
