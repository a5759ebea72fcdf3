/*
 * Pairs session preferences with a mute flag that defaults to false; automatic builds a usage's
 * migrated defaults at AUTO quality.
 */
package cloud.miridex.lume

internal data class DeviceDefaults(
    val session: AndroidSessionPreferences,
    val muted: Boolean = false,
) {
    companion object {
        fun automatic(usage: NativeSessionUsage): DeviceDefaults = DeviceDefaults(
            AndroidSessionPreferences.migratedDefaults(
                usage,
                QualityPreset.AUTO,
                false,
                false,
            ),
        )
    }
}
