/*
 * Reads, writes and resets stream settings kept under fixed SharedPreferences keys. `load` takes
 * one snapshot of every entry, checks each string setting against an allowed set and defaults the
 * two flags to false. `save` and `reset` write with `apply`. After a reset, `load` yields "auto"
 * for every choice and false for both flags.
 */
package cloud.miridex.lume

import android.content.SharedPreferences

/** Réglages de flux lus depuis les SharedPreferences, avec repli sur « auto » ou false. */
internal data class AndroidStreamPreferences(
    val encoder: String = "auto",
    val codec: String = "auto",
    val transport: String = "auto",
    val audioJitter: String = "auto",
    val lumeAuto: Boolean = false,
    val mfReplay: Boolean = false,
) {
    companion object {
        fun load(preferences: SharedPreferences): AndroidStreamPreferences {
            val all = preferences.all
            // Valeur absente, d'un autre type ou hors liste → "auto".
            fun choice(name: String, values: Set<String>): String {
                // For example, a stored "vp9" under "lab_codec" is not in the set, so `codec`
                // becomes "auto".
                return (all[name] as? String)?.takeIf { it in values } ?: "auto"
            }
            return AndroidStreamPreferences(
                encoder = choice("lab_encoder", setOf("auto", "inprocess", "ffmpeg", "ffmpeg_amf", "ffmpeg_nvenc", "ffmpeg_qsv", "ffmpeg_mf", "software")),
                codec = choice("lab_codec", setOf("auto", "h264", "hevc", "av1")),
                transport = choice("lab_transport", setOf("auto", "direct", "relay")),
                audioJitter = choice("lab_audio_jitter", setOf("auto", "mobile_12", "game_6")),
                lumeAuto = all["lume_auto"] as? Boolean ?: false,
                mfReplay = all["mf_host_replay"] as? Boolean ?: false,
            )
        }

        /**
         * Values are not checked here, so an unknown string is stored but read back as "auto" by
         * `load`.
         */
        fun save(preferences: SharedPreferences, value: AndroidStreamPreferences) {
            preferences.edit().putString("lab_encoder", value.encoder).putString("lab_codec", value.codec)
                .putString("lab_transport", value.transport).putString("lab_audio_jitter", value.audioJitter)
                .putBoolean("lume_auto", value.lumeAuto).putBoolean("mf_host_replay", value.mfReplay).apply()
        }

        /**
         * String keys are removed, while both flags are written as explicit false rather than
         * removed.
         */
        fun reset(preferences: SharedPreferences): AndroidStreamPreferences {
            preferences.edit().remove("lab_encoder").remove("lab_codec").remove(
                "lab_transport",
            ).remove("lab_audio_jitter").putBoolean("lume_auto", false).putBoolean("mf_host_replay", false).apply()
            // `apply` updates the in-memory preferences at once, so this reload already sees the
            // reset values.
            return load(preferences)
        }
    }
}
