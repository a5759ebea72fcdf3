/*
 * Checks the service's health endpoint over HTTP on the IO dispatcher. The URL is built from
 * apiBaseSetting, or a fixed default when that is null, and the call returns normally only when
 * the server answers 200.
 */
package cloud.miridex.lume

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun lancerTestConnexionService(): Unit = withContext(Dispatchers.IO) {
            val url = URL(apiBaseSetting()?.let { "$it/healthz" } ?: "https://api.netprobe.example/healthz")
            val connection = url.openConnection() as HttpURLConnection
            // Both timeouts are 5 s, so an unreachable or silent server makes responseCode throw
            // rather than block the coroutine.
            connection.connectTimeout = 5_000; connection.readTimeout = 5_000
            try {
                // Any status other than 200 throws with the code, and disconnect runs on both
                // outcomes.
                check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
            } finally { connection.disconnect() }
}
