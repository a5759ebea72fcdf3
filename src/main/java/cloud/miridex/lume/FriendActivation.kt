package cloud.miridex.lume

import java.net.URL

data class FriendActivation(
    val inviteId: String,
    val participantId: String,
    val deviceId: String,
    val relayUrl: String,
    val clientTicket: String,
    val activationGrant: String,
    val expiresAtSeconds: Long,
) {
    /**
     * Only the host of relayUrl is kept, so its scheme, port and path are dropped. The target is
     * trimmed before use.
     */
    fun connectionTarget(target: String): ConnectionTarget.RelayTicket =
        ConnectionTarget.RelayTicket(
            deviceId,
            clientTicket,
            // Falls back to the default relay host when the URL is malformed or has no host.
            runCatching { URL(relayUrl).host }.getOrNull()
                ?.takeIf(String::isNotBlank)
                ?: "relay.host.example",
            activationGrant,
            target.trim(),
            inviteId,
        )
}
