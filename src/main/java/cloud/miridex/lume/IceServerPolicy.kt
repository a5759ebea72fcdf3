/*
 * Decides which ICE servers a connection may use, based on the requested transport. It can flag
 * when only discovery servers are wanted. For "relay" it demands usable TURN credentials, and for
 * "direct" it strips relay entries.
 */
package cloud.miridex.lume

internal object IceServerPolicy {
    /**
     * True only when discovery servers exist and the flag is "1" or "true" in any case. A null
     * flag gives false.
     */
    fun discoveryOnly(flagValue: String?, hasDiscoveryServers: Boolean): Boolean =
        hasDiscoveryServers && (flagValue == "1" || flagValue.equals("true", ignoreCase = true))

    private fun isTurn(url: String): Boolean =
        url.startsWith("turn:", ignoreCase = true) || url.startsWith("turns:", ignoreCase = true)

    /**
     * A server qualifies only if it has a turn: or turns: URL and also a non-blank username and
     * credential.
     */
    fun hasUsableTurn(servers: List<IceServerSpec>): Boolean =
        servers.any { server ->
            server.urls.any(::isTurn) &&
                !server.username.isNullOrBlank() &&
                !server.credential.isNullOrBlank()
        }

    fun requireTransport(transport: String, servers: List<IceServerSpec>) {
        if (transport == "relay" && !hasUsableTurn(servers)) throw NativeTurnUnavailableException()
    }

    /**
     * For "direct", [stun:a, turn:b] with credentials becomes [stun:a] with null username and
     * credential. A server left with no URLs is dropped, and every other transport returns the
     * list unchanged.
     */
    fun selectServers(transport: String, servers: List<IceServerSpec>): List<IceServerSpec> =
        when (transport) {
            "direct" -> servers.mapNotNull { server ->
                server.urls.filterNot(::isTurn).takeIf(List<String>::isNotEmpty)?.let {
                    IceServerSpec(it, null, null)
                }
            }
            else -> servers
        }
}
