package cloud.miridex.lume

// Every endpoint derives from one API base domain; the relay host is one
// subdomain deeper. STUN servers are separate public services used for NAT
// hole-punching.
object LumeConfig {
    const val API_BASE_DOMAIN = "api.example"

    // No :<port> suffix.
    const val RELAY_HOST = "relay.$API_BASE_DOMAIN"

    // Port for direct connections to the host.
    const val DIRECT_PORT = 9876

    /**
     * Entries use the stun:host:port form. 3478 is the standard STUN port.
     */
    val STUN_SERVERS = listOf(
        "stun:stun.cloudflare.com:3478",
        "stun:stun.l.google.com:19302",
    )
}
