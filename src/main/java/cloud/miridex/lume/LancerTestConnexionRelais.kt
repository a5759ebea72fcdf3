/*
 * Resolves the relay host on the IO dispatcher, using the API base setting's host or a fixed
 * fallback.
 */
package cloud.miridex.lume

import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun lancerTestConnexionRelais(): InetAddress =
            withContext(Dispatchers.IO) { InetAddress.getByName(apiBaseSetting()?.let { URL(it).host } ?: "relay.netprobe.example") }
