package cloud.miridex.lume

import android.net.Uri
import org.json.JSONObject

/*
 * CloudClient calls of Mes PC and of wake-on-LAN: rename, revoke and wake one device of the
 * account (routes under /v1/). The inventory itself is CloudClient.discover.
 */

/**
 * One call with the session's bearer; the body of a 2xx comes back, any other status throws
 * CloudException with that status. Signed out, it fails as a rejected session (401) without a
 * request.
 */
private suspend fun CloudClient.homeCall(method: String, path: String, body: JSONObject? = null): String {
    val token = jwt?.takeIf(String::isNotEmpty)
        ?: throw CloudException("connecte-toi à ton compte Lume", 401)
    return requireSuccess(executeRaw(method, "$apiBase$path", body?.toString(), token, null))
}

private fun devicePath(id: String, action: String = ""): String =
    "/v1/devices/${Uri.encode(id)}" + (if (action.isEmpty()) "" else "/$action")

/**
 * Renames a PC or a wake beacon. Success is only the service's acceptance: callers confirm by
 * reading the inventory again. PUT, as HttpURLConnection refuses PATCH.
 */
internal suspend fun CloudClient.renameDevice(id: String, name: String) {
    homeCall("PUT", devicePath(id), JSONObject().put("name", name))
}

/** Revokes the association of a PC or a wake beacon with the account. */
internal suspend fun CloudClient.revokeDevice(id: String) {
    homeCall("POST", devicePath(id, "revoke"))
}

/**
 * Asks the service to wake the PC. `delivered` false with a `local_mac` lets the app send the
 * magic packet on its own network.
 */
internal suspend fun CloudClient.wakeDevice(id: String): WakeResult {
    val json = JSONObject(homeCall("POST", devicePath(id, "wake")))
    return WakeResult(
        requestId = json.optString("request_id"),
        delivered = json.optBoolean("delivered"),
        localMac = json.optString("local_mac").takeIf { !json.isNull("local_mac") && it.isNotBlank() },
    )
}
