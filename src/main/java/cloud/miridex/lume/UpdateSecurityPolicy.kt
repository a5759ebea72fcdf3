/*
 * Checks Android release metadata before an update is used. validateAndroidRelease checks field
 * shapes and pins the download URL, and verifyAndroidReleaseSignature runs that check first, then
 * verifies an Ed25519 signature over a newline-joined payload. Any exception becomes false through
 * runCatching.
 */
package cloud.miridex.lume

import com.google.crypto.tink.subtle.Ed25519Verify

import java.net.URI
import java.util.Base64

/**
 * Update locations are fixed, and release metadata must be signed with the
 * public key embedded in this build.
 */
internal const val ANDROID_UPDATE_HOST = "downloads.vendor.example"
internal const val ANDROID_RELEASE_PUBKEY_B64 = "iGORFsekk4/3AlnIJVVi1oSfpJPH/FQnOPKnYQ8hHb8="
internal const val ANDROID_SIGNED_UPDATES_FLAG = "LUME_ANDROID_SIGNED_UPDATES"

private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")
/**
 * The name part excludes '/', so "/dev/lume-android-1.2.apk" matches but a nested directory does
 * not.
 */
private val APK_PATH = Regex("^/dev/lume-android-[A-Za-z0-9._-]+\\.apk$")

internal fun isAllowedAndroidUpdateUrl(raw: String): Boolean = runCatching {
    val uri = URI(raw)
    // With the setting (lume.api.base), the update host is that service, e.g. a stand-in on this machine.
    val pin = URI(apiBaseSetting() ?: "https://$ANDROID_UPDATE_HOST")
    uri.scheme.equals(pin.scheme, true)
        && uri.host.equals(pin.host, true)
        && uri.port == pin.port
        && uri.rawUserInfo == null
        && uri.rawQuery == null
        && uri.rawFragment == null
        && APK_PATH.matches(uri.rawPath ?: "")
}.getOrDefault(false)

/**
 * Rejecting newlines keeps versionName from shifting fields in the newline-joined payload.
 */
internal fun validateAndroidRelease(release: SignedAndroidRelease): Boolean =
    release.versionCode > 0
        && release.versionName.isNotBlank()
        && release.versionName.length <= 128
        && '\n' !in release.versionName
        && '\r' !in release.versionName
        && SHA256_HEX.matches(release.sha256)
        && isAllowedAndroidUpdateUrl(release.url)

/**
 * Canonical payload covered by the release signature.
 */
internal fun androidReleasePayload(release: SignedAndroidRelease): String =
    "lume-android-release-v1\n${release.versionCode}\n${release.versionName}\n${release.url}\n${release.sha256.lowercase()}"

internal fun verifyAndroidReleaseSignature(
    release: SignedAndroidRelease,
    signatureB64: String,
    publicKeyB64: String = ANDROID_RELEASE_PUBKEY_B64,
): Boolean = runCatching {
    if (!validateAndroidRelease(release)) return@runCatching false
    val publicKey = Base64.getDecoder().decode(publicKeyB64.trim())
    // Ed25519 public keys are 32 bytes and signatures 64.
    if (publicKey.size != 32) return@runCatching false
    val signature = Base64.getDecoder().decode(signatureB64.trim())
    if (signature.size != 64) return@runCatching false
    // Tink's verify throws on a bad signature rather than returning false, so runCatching turns
    // the throw into false.
    Ed25519Verify(publicKey).verify(signature, androidReleasePayload(release).toByteArray(Charsets.UTF_8))
    true
}.getOrDefault(false)
