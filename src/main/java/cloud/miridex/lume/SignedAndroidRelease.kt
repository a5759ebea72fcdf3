package cloud.miridex.lume

/**
 * The four manifest fields covered by the release signature, in payload order. AppUpdater.Release
 * also carries the notes and the signature itself, which are not signed.
 */
internal data class SignedAndroidRelease(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
)
