package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Missing fields become false or an empty string, because the opt getters never throw.
 */
internal suspend fun SignalingClient.closeApp(hwnd: Long, target: ConnectionTarget): CloseAppResult =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("hwnd", hwnd).toString()
        val result = postJsonAction(target, "${target.baseUrl()}/api/v1/apps/close", body, 15_000)
        CloseAppResult(
            closed = result.optBoolean("closed"),
            forced = result.optBoolean("forced"),
            name = result.optString("name"),
        )
    }
