package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SignalingClient.launch(targetId: String, target: ConnectionTarget): Int? =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("target_id", targetId).toString()
        val result = postJson(target, "${target.baseUrl()}/api/v1/launch", body, 12_000)
        // An absent or JSON-null monitor yields null, since optInt would turn either into 0.
        if (result.has("monitor") && !result.isNull("monitor")) {
            result.optInt("monitor")
        } else {
            null
        }
    }
