package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SignalingClient.decideControlTransfer(
    controllerSessionId: String,
    requestId: String,
    target: ConnectionTarget,
    approved: Boolean,
): NativeControlTransferRequest = withContext(Dispatchers.IO) {
    val safeSession = controllerSessionId.trim()
    val safeRequest = requestId.trim()
    // Blank ids are rejected before any request, and only the trimmed values reach the path.
    require(safeSession.isNotEmpty() && safeRequest.isNotEmpty()) { "identifiants de transfert absents" }
    // The body holds only the decision, because the path already names the request.
    val body = JSONObject()
        .put("approved", approved)
        .toString()
    NativeControlTransferRequest.fromJson(
        postJson(
            target,
            "${target.baseUrl()}/api/v1/webrtc/$safeSession/control-requests/$safeRequest/decision",
            body,
            4_000,
        ),
    )
}
