package cloud.miridex.lume

/** Profils de tampon audio Android, du plus sûr au plus réactif. */
enum class AndroidAudioJitterProfile(val key: String, val maxPackets: Int?, val fastAccelerate: Boolean) {
    AUTO("auto", null, false),
    MOBILE_BALANCED("mobile_12", 12, true),
    GAME_LOW_LATENCY("game_6", 6, true);

    companion object {
        /**
         * Null or unrecognised keys fall back to AUTO instead of failing.
         */
        fun fromKey(value: String?): AndroidAudioJitterProfile = entries.firstOrNull { it.key == value } ?: AUTO
    }
}
