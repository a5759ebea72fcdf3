package cloud.miridex.lume

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

internal class IncomingLink(val type: IncomingLinkType, val reference: String) {
    /**
     * Keeps the code out of logs and string output.
     */
    override fun toString(): String = "IncomingLink(${type.name}, redacted)"
}

internal fun parseIncomingLink(raw: String?): IncomingLink? {
    // Rejects null, empty or over-2048-character input, and any whitespace or control character,
    // before parsing.
    if (raw == null || raw.length !in 1..2048 || raw.any { it.isWhitespace() || it.isISOControl() }) {
        return null
    }
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val lumePair = uri.scheme == "lume" && uri.host == "pair" &&
        (uri.rawPath.orEmpty() in listOf("", "/") &&
            uri.port == -1 && uri.rawFragment == null)
    val official = uri.scheme.equals("https", true) &&
        uri.host.equals("app.links-host.example", true) &&
        uri.port in listOf(-1, 443)
    if (!official && !lumePair) return null
    // Reject links carrying user info.
    if (uri.rawUserInfo != null) return null
    // The lume form is treated as /pair-pc, so it requires a code parameter.
    val (path, query) = if (lumePair) {
        "/pair-pc" to uri.rawQuery
    } else {
        val authorityPath = uri.rawPath.orEmpty().ifEmpty { "/" }
        val fragment = uri.rawFragment
        if (fragment == null) {
            authorityPath to uri.rawQuery
        } else {
            // A fragment route is only accepted on the root path without a query of its own.
            if (authorityPath != "/" || uri.rawQuery != null) return null
            val target = runCatching { URI(fragment) }.getOrNull() ?: return null
            if (target.isAbsolute || target.rawAuthority != null || target.rawFragment != null) return null
            target.rawPath.orEmpty() to target.rawQuery
        }
    }
    // Exactly one name=value pair is allowed. A second parameter or a missing '=' rejects the
    // link.
    if (path !in listOf("/", "/pair-pc", "/friends") || query == null) return null
    val pairs = query.split('&')
    if (pairs.size != 1) return null
    val key = pairs.single().split('=', limit = 2)
    if (key.size != 2) return null
    val name = runCatching { URLDecoder.decode(key[0], Charsets.UTF_8.name()) }.getOrNull() ?: return null
    val value = runCatching { URLDecoder.decode(key[1], Charsets.UTF_8.name()) }.getOrNull()
        ?.uppercase(Locale.ROOT) ?: return null
    val type = when {
        path == "/" && name == "pair" -> IncomingLinkType.PAIR
        path == "/pair-pc" && name == "code" -> IncomingLinkType.PAIR
        path == "/" && name == "friend" -> IncomingLinkType.FRIEND
        path == "/friends" && name == "code" -> IncomingLinkType.FRIEND
        else -> return null
    }
    val valid = when (type) {
        // Both checks accept eight characters drawn from the digits and the uppercase letters
        // except I, L, O and U.
        IncomingLinkType.PAIR -> value.matches(Regex("[0-9A-HJKMNP-TV-Z]{8}"))
        IncomingLinkType.FRIEND -> value.length == 8 &&
            value.all { it in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }
    }
    if (!valid) return null
    return IncomingLink(type, value)
}
