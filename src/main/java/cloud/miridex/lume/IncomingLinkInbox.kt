package cloud.miridex.lume

import java.security.MessageDigest

/** Holds at most one incoming link for a limited time. */
internal class IncomingLinkInbox(
    private val now: () -> Long,
    private val ttlMs: Long = 5L * 60_000,
) {
    private var held: IncomingLink? = null
    private var received = 0L
    private var consumedDigest: String? = null
    private var consumedAt = 0L
    var awaitingLogin = false
        private set
    private var expired = false

    fun peek(): IncomingLink? {
        val age = now() - received
        if (age !in 0 until ttlMs) {
            if (held != null) expired = true
            held = null
            awaitingLogin = false
        }
        return held
    }

    fun takeExpired(): Boolean {
        peek()
        return expired.also { expired = false }
    }

    fun offer(raw: String?): IncomingOffer {
        val parsed = parseIncomingLink(raw) ?: return IncomingOffer.INVALID
        val current = peek()
        if (current != null) {
            return if (current.digest() == parsed.digest()) {
                IncomingOffer.DUPLICATE
            } else {
                IncomingOffer.BUSY
            }
        }
        // A link identical to one consumed moments ago is treated as a duplicate; this
        // window is never longer than the TTL.
        val recentReplayWindow = minOf(ttlMs, 2_000L)
        val age = now() - consumedAt
        if (age in 0 until recentReplayWindow && consumedDigest == parsed.digest()) {
            return IncomingOffer.DUPLICATE
        }
        held = parsed
        received = now()
        awaitingLogin = false
        expired = false
        return IncomingOffer.ACCEPTED
    }

    fun waitForLogin(link: IncomingLink): Boolean = if (peek() == link) {
        awaitingLogin = true
        true
    } else {
        false
    }

    /** Consume only the exact link currently held. */
    fun consume(link: IncomingLink): Boolean {
        if (peek() != link) return false
        consumedDigest = link.digest()
        consumedAt = now()
        held = null
        awaitingLogin = false
        return true
    }

    fun clear() {
        // Clearing also forgets the consumed digest, so an identical link is not taken for a replay.
        held = null
        consumedDigest = null
        awaitingLogin = false
        expired = false
    }

    private fun IncomingLink.digest(): String = MessageDigest.getInstance("SHA-256")
        .digest("$type:$reference".toByteArray(Charsets.UTF_8))
        .joinToString("") { byteValue -> "%02x".format(byteValue.toInt() and 0xff) }
}
