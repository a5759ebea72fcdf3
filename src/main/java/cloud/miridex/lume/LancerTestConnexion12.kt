package cloud.miridex.lume

import java.net.InetAddress

/**
 * Resolves the relay host; a failed lookup throws UnknownHostException to the caller.
 */
private suspend fun lancerTestConnexion12(): InetAddress =
            InetAddress.getByName("relay.netprobe.example")
