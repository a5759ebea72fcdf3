package cloud.miridex.lume

/**
 * Where to reach the host.
 *
 *  - [Relay]: [Relay.token] identifies the host at the relay.
 *  - [RelayTicket]: [RelayTicket.deviceId] identifies the host at the relay; requests present
 *    [RelayTicket.ticket] as bearer.
 *  - [DirectIP]: the host's [DirectIP.host]:[DirectIP.port] reached directly over HTTP.
 */
sealed class ConnectionTarget {
    /**
     * Relay targets use HTTPS with the host identifier in the path, while DirectIP uses plain HTTP
     * to the given port.
     */
    fun baseUrl(): String = when (this) {
        is DirectIP -> "http://$host:$port"
        // With the account-service setting (lume.api.base) the relay is that service, e.g. a stand-in on this machine.
        is Relay -> "${apiBaseSetting() ?: "https://$host"}/h/$token"
        is RelayTicket -> "${apiBaseSetting() ?: "https://$host"}/h/$deviceId"
    }

    fun bearerTicket(): String? = (this as? RelayTicket)?.ticket

    fun friendGrant(): String? = (this as? RelayTicket)?.friendActivationGrant

    fun friendCaptureTarget(): String? = (this as? RelayTicket)?.friendTarget

    fun friendInviteId(): String? = (this as? RelayTicket)?.friendInviteId

    data class Relay(
        val token: String,
        val host: String = "relay.host-service.example",
    ) : ConnectionTarget()

    data class RelayTicket(
        val deviceId: String,
        val ticket: String,
        val host: String = "relay.host-service.example",
        val friendActivationGrant: String? = null,
        val friendTarget: String? = null,
        val friendInviteId: String? = null,
    ) : ConnectionTarget() {
        /**
         * Redacts the ticket and the grant so that logging a target does not print them;
         * friendTarget and friendInviteId are printed as they are.
         */
        override fun toString(): String =
            "RelayTicket(deviceId=$deviceId, host=$host, ticket=REDACTED, " +
                "friendGrant=${friendActivationGrant?.let { "REDACTED" } ?: "absent"}, " +
                "friendTarget=${friendTarget ?: "absent"}, friendInviteId=${friendInviteId ?: "absent"})"
    }

    data class DirectIP(val host: String, val port: Int = 9876) : ConnectionTarget()

    companion object {
        /**
         * Parse what the user typed: digits, dots and colons containing a dot (optionally
         * `ip:port`, default 9876) → [DirectIP]; anything else is treated as a relay token →
         * [Relay]. Returns null for blank input.
         */
        fun parse(raw: String): ConnectionTarget? {
            val s = raw.trim()
            if (s.isEmpty()) return null
            // A dot is required, so an all-digit token such as "123456" stays a Relay; anything
            // containing letters is a Relay.
            val isIpv4Ish = '.' in s && s.all { it.isDigit() || it == '.' || it == ':' }
            if (isIpv4Ish) {
                val parts = s.split(':')
                val port = parts.getOrNull(1)?.toIntOrNull() ?: 9876
                return DirectIP(parts[0], port)
            }
            return Relay(token = s)
        }
    }
}
