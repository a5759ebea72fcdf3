/*
 * Posts the login body and returns the response's jwt field paired with the refresh cookie taken
 * from its Set-Cookie values.
 */
package cloud.miridex.lume

import org.json.JSONObject

internal suspend fun CloudClient.loginBody(body: String): Pair<String, String> {
    val response = executeRaw("POST", "$apiBase/v1/auth/login", body, null, null)
    val payload = JSONObject(requireSuccess(response))
    return Pair(
        payload.optString("jwt"),
        extractRefreshCookie(response.setCookieValues),
    )
}
