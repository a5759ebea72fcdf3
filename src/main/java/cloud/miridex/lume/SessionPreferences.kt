package cloud.miridex.lume

internal const val DEFAULT_ANDROID_AUDIO_OUTPUT_ID = "default"

/**
 * Accept only canonical-like Lume audio output ids; any legacy or malformed value
 * selects the platform default.
 */
internal fun normalizeAndroidAudioOutputId(raw: String?): String {
    // Null or blank input becomes empty and falls to the default; trimming and lowercasing first
    // lets "AUD_" or uppercase hex still match.
    val value = raw?.trim()?.lowercase().orEmpty()
    return when {
        value == DEFAULT_ANDROID_AUDIO_OUTPUT_ID -> value
        value.matches(Regex("^aud_[0-9a-f]{24}$")) -> value
        else -> DEFAULT_ANDROID_AUDIO_OUTPUT_ID
    }
}

/** Client-local pointer speed; values that are not finite or lie outside 0.5..2.0 fall back to 1.0. */
internal fun normalizePointerSpeed(value: Float): Float =
    value.takeIf { it.isFinite() && it in 0.5f..2.0f } ?: 1.0f

/**
 * Keep Android's local per-session settings keys bounded. The touched key comes first,
 * followed by the previous valid keys without duplicates.
 */
internal fun boundedAndroidSessionProfileIds(
    current: List<String>,
    touched: String,
    maximum: Int = 128,
): List<String> = buildList {
    // The touched key is kept even if it fails the pattern. With maximum 3 the result is touched
    // plus at most two older valid keys; maximum 0 gives an empty list.
    add(touched)
    current.asSequence()
        .filter { it != touched && it.matches(Regex("^[0-9a-f]{24}:[a-z_]+(?::[0-9a-f]{24})?$")) }
        .distinct()
        .take((maximum - 1).coerceAtLeast(0))
        .forEach(::add)
}.take(maximum.coerceAtLeast(0))
