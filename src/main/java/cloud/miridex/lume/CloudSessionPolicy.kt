/*
 * Pure decision helpers for the Android session refresh: they read an environment-style flag, pick
 * the refresh cookie out of Set-Cookie headers, decide when a 401 should trigger a refresh, and
 * classify the refresh reply. They hold no state and do no I/O. shouldRefreshSession gates a
 * refresh, and extractRefreshCookie can supply the rotated cookie that decideRefreshResponse
 * checks.
 */
package cloud.miridex.lume

internal const val ANDROID_SESSION_REFRESH_FLAG = "LUME_ANDROID_SESSION_REFRESH"
internal const val REFRESH_COOKIE_NAME = "streamlink_rt"

/**
 * Only "1" or any casing of "true" enables the flag; null, "0" or "yes" give false.
 */
internal fun directEnvFlagEnabled(value: String?): Boolean =
    value == "1" || value.equals("true", ignoreCase = true)

/**
 * Revocation is attempted when either credential is non-empty; if both are null or empty, there is
 * nothing to revoke.
 */
internal fun shouldRevokeSessionRemotely(accessToken: String?, refreshCookie: String?): Boolean =
    !accessToken.isNullOrEmpty() || !refreshCookie.isNullOrEmpty()

internal fun isHardRefreshRefusal(httpStatus: Int?): Boolean =
    httpStatus == 401 || httpStatus == 403

/**
 * 2xx avec jeton et cookie renouvelé : on valide ; 2xx incomplet : échec doux en gardant
 * le cookie éventuel ; 401/403 : refus ferme ; autre statut : échec doux.
 */
internal fun decideRefreshResponse(
    httpStatus: Int,
    accessToken: String?,
    rotatedCookie: String?,
): RefreshResponseDecision {
    if (httpStatus in 200..299) {
        return if (!accessToken.isNullOrEmpty() && !rotatedCookie.isNullOrEmpty()) {
            RefreshResponseDecision.Commit(accessToken, rotatedCookie)
        } else {
            // A 2xx that has a rotated cookie but no token still carries that cookie forward. With
            // neither, the cookie is null.
            RefreshResponseDecision.SoftFailure(rotatedCookie)
        }
    }
    return if (isHardRefreshRefusal(httpStatus)) {
        RefreshResponseDecision.HardRefusal
    } else {
        RefreshResponseDecision.SoftFailure(null)
    }
}

/** Premier `streamlink_rt=<valeur>` non vide parmi les en-têtes Set-Cookie, sans ses attributs. */
internal fun extractRefreshCookie(setCookieValues: List<String>): String? =
    setCookieValues.asSequence()
        .map { it.substringBefore(';').trim() }
        .firstOrNull { it.startsWith("$REFRESH_COOKIE_NAME=") && it.length > "$REFRESH_COOKIE_NAME=".length }

/**
 * The login needs a refresh cookie exactly when the refresh flag is enabled.
 */
internal fun sessionLoginRequiresRefreshCookie(enabled: Boolean): Boolean = enabled

internal fun shouldRefreshSession(
    enabled: Boolean,
    bearerPresent: Boolean,
    httpStatus: Int,
): Boolean = enabled && bearerPresent && httpStatus == 401
