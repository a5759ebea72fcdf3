package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalingClient.controlTransferStatus(
    spectatorSessionId: String,
    requestId: String,
    target: ConnectionTarget,
): NativeControlTransferRequest = withContext(Dispatchers.IO) {
    val safeSession = spectatorSessionId.trim()
    val safeRequest = requestId.trim()
    // Trimmed ids go straight into the URL path, so blank ones fail here before any request is
    // sent.
    require(safeSession.isNotEmpty() && safeRequest.isNotEmpty()) { "identifiants de transfert absents" }
    NativeControlTransferRequest.fromJson(
        getJson(
            target,
            "${target.baseUrl()}/api/v1/webrtc/$safeSession/control-requests/$safeRequest",
            4_000,
        ),
    )
}
