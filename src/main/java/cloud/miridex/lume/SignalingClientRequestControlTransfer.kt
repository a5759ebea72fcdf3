package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalingClient.requestControlTransfer(
    spectatorSessionId: String,
    target: ConnectionTarget,
): NativeControlTransferRequest = withContext(Dispatchers.IO) {
    val safeSession = spectatorSessionId.trim()
    require(safeSession.isNotEmpty()) { "session spectateur absente" }
    // The request has no fields of its own; an empty JSON object is posted, and the path names the
    // session.
    NativeControlTransferRequest.fromJson(
        postJson(
            target,
            "${target.baseUrl()}/api/v1/webrtc/$safeSession/control-requests",
            "{}",
            4_000,
        ),
    )
}
