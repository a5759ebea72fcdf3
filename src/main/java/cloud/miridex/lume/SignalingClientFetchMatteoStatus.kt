package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SignalingClient.fetchMatteoStatus(target: ConnectionTarget): JSONObject =
    withContext(Dispatchers.IO) {
        // Any friend grant on the target makes this throw IllegalArgumentException before the
        // request.
        require(target.friendGrant() == null) { "Diagnostic h\u00f4te interdit pendant Friends" }
        getJson(target, "${target.baseUrl()}/api/v1/status", 6_000)
    }
