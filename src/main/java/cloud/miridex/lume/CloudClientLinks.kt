package cloud.miridex.lume

import android.net.Uri
import org.json.JSONObject

/*
 * CloudClient calls of pairing and Lume Friends, and the relay ticket behind connectionTarget.
 * Routes follow the /v1/ style of the named ones.
 */

/**
 * One call with the session's bearer; the body of a 2xx comes back, any other status throws
 * CloudException with that status. Signed out, it fails as a rejected session (401) without a
 * request.
 */
private suspend fun CloudClient.linksCall(method: String, path: String, body: JSONObject? = null): String {
    val token = jwt?.takeIf(String::isNotEmpty)
        ?: throw CloudException("connecte-toi à ton compte Lume", 401)
    return requireSuccess(executeRaw(method, "$apiBase$path", body?.toString(), token, null))
}

private fun invitePath(id: String, action: String = ""): String =
    "/v1/friends/invites/${Uri.encode(id)}" + (if (action.isEmpty()) "" else "/$action")

/** A 4xx means the claim was refused; the caller reads anything else as possibly received. */
internal suspend fun CloudClient.claimPairing(code: String, name: String): CloudPairingRegistration {
    val body = JSONObject().put("code", code)
    if (name.isNotEmpty()) body.put("name", name)
    return parseCloudPairingRegistration(JSONObject(linksCall("POST", "/v1/pairing/claim", body)))
}

/** A short-lived relay ticket for the device, used as the relay bearer. */
internal suspend fun CloudClient.mintClientTicket(deviceId: String): String {
    val ticket = JSONObject(linksCall("POST", "/v1/devices/${Uri.encode(deviceId)}/ticket")).optString("ticket")
    if (ticket.isBlank()) throw CloudException("le service n’a pas renvoyé de ticket de connexion")
    return ticket
}

internal suspend fun CloudClient.connectionTarget(device: CloudDevice): ConnectionTarget = connectionTargetBody(device)

// Lume Friends, host side.

internal suspend fun CloudClient.listFriendInvites(): List<FriendInvite> =
    parseFriendInvites(JSONObject(linksCall("GET", "/v1/friends/invites")))

/** A blank e-mail leaves the invite open to any account holding the code. */
internal suspend fun CloudClient.createFriendInvite(
    deviceId: String,
    seconds: Int,
    permissions: FriendPermissions,
    email: String,
): FriendInviteCreated {
    val body = JSONObject()
        .put("device_id", deviceId)
        .put("duration_secs", seconds)
        .put("permissions", permissions.toJson())
    email.trim().takeIf(String::isNotEmpty)?.let { body.put("guest_email", it) }
    return parseFriendInviteCreated(JSONObject(linksCall("POST", "/v1/friends/invites", body)))
}

internal suspend fun CloudClient.getFriendInvite(id: String): FriendInvite =
    parseFriendInvite(JSONObject(linksCall("GET", invitePath(id))))

internal suspend fun CloudClient.approveFriendInvite(id: String, permissions: FriendPermissions): FriendInvite =
    parseFriendInvite(JSONObject(linksCall("POST", invitePath(id, "approve"), JSONObject().put("permissions", permissions.toJson()))))

internal suspend fun CloudClient.refuseFriendInvite(id: String): FriendInvite =
    parseFriendInvite(JSONObject(linksCall("POST", invitePath(id, "refuse"))))

internal suspend fun CloudClient.stopFriendInvite(id: String): FriendInvite =
    parseFriendInvite(JSONObject(linksCall("POST", invitePath(id, "stop"))))

// Lume Friends, guest side.

internal suspend fun CloudClient.listFriendParticipations(): List<FriendInvite> =
    parseFriendInvites(JSONObject(linksCall("GET", "/v1/friends/participations")))

internal suspend fun CloudClient.claimFriendInvite(code: String): FriendInvite =
    parseFriendInvite(JSONObject(linksCall("POST", "/v1/friends/claim", JSONObject().put("code", code))))

internal suspend fun CloudClient.acceptFriendInvite(id: String): FriendInvite =
    parseFriendInvite(JSONObject(linksCall("POST", invitePath(id, "accept"))))

/** 401, 403, 404 and 410 mean the access is gone (reconnectAccessRefused). */
internal suspend fun CloudClient.activateFriendInvite(id: String): FriendActivation =
    parseFriendActivation(JSONObject(linksCall("POST", invitePath(id, "activate"))))
