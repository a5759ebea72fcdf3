/*
 * Identifies where session preferences are stored for a host and usage, optionally narrowed to one
 * application. storageId hashes the host and the normalized application identity into short hex
 * segments joined by the usage wire name. parent drops the application to reach the host-wide
 * scope.
 */
package cloud.miridex.lume

import java.security.MessageDigest

data class AndroidSessionPreferenceScope(
    val hostIdentity: String,
    val usage: NativeSessionUsage,
    val applicationIdentity: String? = null
) {
    val normalizedApplicationIdentity: String?
        get() = applicationIdentity
            ?.trim()
            ?.lowercase()
            ?.take(256)
            ?.takeIf(String::isNotEmpty)

    val isApplicationSpecific: Boolean get() = normalizedApplicationIdentity != null

    val parent: AndroidSessionPreferenceScope get() = copy(applicationIdentity = null)

    val storageId: String
        get() {
            val host = shortSha256(hostIdentity.trim().ifEmpty { "local-agent" })
            return normalizedApplicationIdentity?.let { application ->
                "$host:${usage.wireName}:${shortSha256(application)}"
            } ?: "$host:${usage.wireName}"
        }

    /**
     * Keeps the first 12 digest bytes, giving 24 lowercase hex characters.
     */
    private fun shortSha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
