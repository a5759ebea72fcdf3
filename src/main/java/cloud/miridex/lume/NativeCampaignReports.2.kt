package cloud.miridex.lume

import java.security.MessageDigest

import org.json.JSONObject

/**
 * Trims and lowercases first so case or spacing variants hash alike; null or blank gives null,
 * otherwise 64 lowercase hex characters.
 */
fun nativeReportOwner(email: String?): String? {
    val normalized = email?.trim()?.lowercase()?.takeIf(String::isNotBlank) ?: return null
    return MessageDigest.getInstance("SHA-256")
        .digest(normalized.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

fun nativeCampaignReceipt(status: Int, body: String): String {
    if (status !in 200..299) throw IllegalStateException("Envoi refusé (HTTP $status)")
    // The id must be a non-blank string of at most 128 characters; a missing or numeric id throws.
    return JSONObject(body).opt("id")
        ?.let { it as? String }
        ?.takeIf { it.isNotBlank() && it.length <= 128 }
        ?: throw IllegalStateException("Accusé serveur absent")
}
