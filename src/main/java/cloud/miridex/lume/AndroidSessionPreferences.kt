/*
 * Holds the per-session control preferences and builds a first profile from older single settings.
 * `migratedDefaults` chooses the control mode from the usage and keeps gyro aim only for games.
 */
package cloud.miridex.lume

internal data class AndroidSessionPreferences(
    val quality: QualityPreset,
    val controlMode: AndroidSessionControlMode,
    val gyroAimEnabled: Boolean,
    val audioOutputId: String = "default",
    val pointerSpeed: Float = 1.0f,
) {
    companion object {
        fun migratedDefaults(
            usage: NativeSessionUsage,
            legacyQuality: QualityPreset,
            legacyClickMode: Boolean,
            legacyGyroAim: Boolean,
        ): AndroidSessionPreferences {
            // Le choix clic hérité ne compte qu'en diagnostic ; le jeu passe en manette, le reste en clic.
            val controlMode = when (usage) {
                NativeSessionUsage.GAME -> AndroidSessionControlMode.GAMEPAD
                NativeSessionUsage.DIAGNOSTIC -> {
                    if (legacyClickMode) AndroidSessionControlMode.CLICK else AndroidSessionControlMode.GAMEPAD
                }
                else -> AndroidSessionControlMode.CLICK
            }
            // Only quality, control mode and gyro aim are migrated, so the audio output stays
            // "default" and the pointer speed stays 1.0f.
            return AndroidSessionPreferences(
                quality = legacyQuality,
                controlMode = controlMode,
                gyroAimEnabled = usage == NativeSessionUsage.GAME && legacyGyroAim,
            )
        }
    }
}
