package cloud.miridex.lume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalingClient.pendingControlTransfers(
    controllerSessionId: String,
    target: ConnectionTarget,
): List<NativeControlTransferRequest> = withContext(Dispatchers.IO) {
    val safeSession = controllerSessionId.trim()
    // A blank session returns an empty list with no network call, unlike the other transfer calls.
    if (safeSession.isEmpty()) return@withContext emptyList()
    val array = getJsonArray(
        target,
        "${target.baseUrl()}/api/v1/webrtc/$safeSession/control-requests",
        4_000,
    )
    buildList(array.length()) {
        for (index in 0 until array.length()) {
            // Throws if an element is not a JSON object.
            add(NativeControlTransferRequest.fromJson(array.getJSONObject(index)))
        }
    }
}
