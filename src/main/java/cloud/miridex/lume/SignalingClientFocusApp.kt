package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SignalingClient.focusApp(hwnd: Long, target: ConnectionTarget): Boolean =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("hwnd", hwnd).toString()
        // A missing "focused" field reads as false rather than throwing.
        postJsonAction(target, "${target.baseUrl()}/api/v1/apps/focus", body, 8_000)
            .optBoolean("focused")
    }
