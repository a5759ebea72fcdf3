/*
 * Stores per-usage session defaults and the device appearance in SharedPreferences. Each usage has
 * one string record under PREFIX plus its wire name: a mute flag and a codec-encoded session,
 * joined by a semicolon. Reads never write. Saves commit synchronously and then reread to confirm
 * the write.
 */
package cloud.miridex.lume

import android.content.SharedPreferences

/** One record per usage. */
internal class DeviceDefaultsStore(private val prefs: SharedPreferences) {
    /** @param fallback used when no valid stored value exists or the usage does not persist. */
    fun read(usage: NativeSessionUsage, fallback: AndroidSessionPreferences): DeviceDefaultsRead {
        // If the stored value is not a string, raw is null and separator is -1, so the record is
        // reported as invalid.
        val stored = prefs.all[PREFIX + usage.wireName]
        val raw = stored as? String
        val separator = raw?.indexOf(';') ?: -1
        // The separator must be past index 0: ";abc" gives an empty flag and is rejected, while
        // "1;abc" gives flag "1".
        val mutedFlag = if (separator > 0) raw?.substring(0, separator).orEmpty() else ""
        val decoded = if (mutedFlag in listOf("0", "1")) {
            AndroidSessionPreferenceCodec.decode(raw?.substring(separator + 1).orEmpty())
        } else {
            null
        }?.takeIf { it.audioOutputId == "default" && (usage == NativeSessionUsage.GAME || !it.gyroAimEnabled) }
        return DeviceDefaultsRead(
            value = if (decoded != null && usage.persists) {
                DeviceDefaults(decoded, mutedFlag == "1")
            } else {
                DeviceDefaults(fallback)
            },
            customized = stored != null && usage.persists,
            invalid = stored != null && decoded == null,
        )
    }

    fun save(usage: NativeSessionUsage, value: DeviceDefaults) {
        require(usage.persists)
        require(value.session.audioOutputId == "default")
        require(usage == NativeSessionUsage.GAME || !value.session.gyroAimEnabled)
        require(value.session.pointerSpeed.isFinite() && value.session.pointerSpeed in 0.5f..2.0f)
        val encoded = "${if (value.muted) "1" else "0"};${AndroidSessionPreferenceCodec.encode(value.session)}"
        check(prefs.edit().putString(PREFIX + usage.wireName, encoded).commit()) { "Enregistrement non confirmé" }
        // Rereading checks that the committed string actually reached the store.
        check(prefs.all[PREFIX + usage.wireName] == encoded)
    }

    fun appearance(): DeviceAppearance = DeviceAppearance(
        orientation = AndroidOrientationStore(prefs).load(),
        reducedMotion = prefs.all["ui_reduce_motion"] as? Boolean ?: false,
        haptics = prefs.all["touch_haptics"] as? Boolean ?: true,
    )

    fun saveAppearance(value: DeviceAppearance) {
        check(prefs.edit()
            .putString("display.orientation.v1", value.orientation.storageId)
            .putBoolean("ui_reduce_motion", value.reducedMotion)
            .putBoolean("touch_haptics", value.haptics)
            .commit()) { "Enregistrement non confirmé" }
        check(appearance() == value)
    }

    companion object { const val PREFIX = "device_defaults_v1_" }
}
