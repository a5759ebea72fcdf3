package cloud.miridex.lume

import java.net.HttpURLConnection
import java.net.URL

private suspend fun lancerTestConnexion11() {
            val url = URL("https://api.netprobe.example/healthz")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000; connection.readTimeout = 5_000
            try {
                // Any status other than 200 throws with the code, and disconnect runs on both
                // outcomes.
                check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
            } finally { connection.disconnect() }
}
