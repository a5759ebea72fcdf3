/*
 * Parses one control-transfer request from JSON and fills in defaults for fields that are missing.
 */
package cloud.miridex.lume

import org.json.JSONObject

internal data class NativeControlTransferRequest(
    val requestId: String,
    val requesterLabel: String,
    val state: NativeControlTransferState,
    val expiresInSeconds: Int,
    val transferToken: String?,
) {
    companion object {
        /**
         * A missing expires_in_seconds gives 0, an unknown state gives EXPIRED, and a blank or
         * whitespace-only transfer_token becomes null.
         */
        fun fromJson(json: JSONObject) = NativeControlTransferRequest(
            requestId = json.optString("request_id"),
            requesterLabel = json.optString("requester_label", "Autre appareil"),
            state = NativeControlTransferState.fromWire(json.optString("state")),
            expiresInSeconds = json.optInt("expires_in_seconds", 0),
            transferToken = json.optString("transfer_token").trim().takeIf { it.isNotEmpty() },
        )
    }
}
