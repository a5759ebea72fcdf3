/*
 * Pulls an eight-character pairing code from scanned QR text. It accepts either the bare code or a
 * URI whose query, or the part of its fragment after '?', carries a pair or code parameter.
 */
package cloud.miridex.lume

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal fun pairingCodeFromQr(raw: String): String? {
    pairingCodeFromQrNormalize(raw)?.let { return it }
    val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
    return pairingCodeFromQrQueryValue(uri.rawQuery) ?: pairingCodeFromQrQueryValue(uri.rawFragment?.substringAfter('?', ""))
}

/**
 * For example, " ab12cd34 " becomes "AB12CD34" and matches. The letters I, L, O and U are outside
 * the class.
 */
private fun pairingCodeFromQrNormalize(raw: String?) = raw?.trim()?.uppercase()?.takeIf { Regex("[0-9A-HJKMNP-TV-Z]{8}").matches(it) }

private fun pairingCodeFromQrQueryValue(query: String?): String? {
    if (query.isNullOrBlank()) return null
    val fields = query.split('&').mapNotNull { part ->
        val pieces = part.split('=', limit = 2)
        // Pieces without '=' are dropped. On a duplicate key, toMap keeps the last value.
        if (pieces.size != 2) null else URLDecoder.decode(pieces[0], StandardCharsets.UTF_8.name()) to URLDecoder.decode(pieces[1], StandardCharsets.UTF_8.name())
    }.toMap()
    // pair wins over code when both are present.
    return pairingCodeFromQrNormalize(fields["pair"] ?: fields["code"])
}
