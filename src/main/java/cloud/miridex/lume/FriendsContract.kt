/*
 * Turns the service's JSON replies into account capabilities, invites, created invites and
 * activations, and holds the guest-side checks for friend codes and forwarded input. Required
 * fields are read with get calls, so a missing one throws JSONException and fails the whole parse;
 * optional fields fall back to fixed defaults. Codes are normalized before they are matched
 * against the 8-character alphabet, and input events are allowed by matching the start of their
 * JSON text.
 */
package cloud.miridex.lume

import org.json.JSONArray
import org.json.JSONObject

fun parseAccountCapabilities(json: JSONObject): AccountCapabilities {
    // gamer defaults to true and also becomes the default for game_launchers, so gamer false with
    // no game_launchers key yields false for both. virtual_displays defaults to true and every
    // other flag to false.
    val modernGames = json.optBoolean("gamer", true)
    return AccountCapabilities(
        pro = json.optBoolean("pro", false),
        gamer = modernGames,
        gameLaunchers = json.optBoolean("game_launchers", modernGames),
        virtualDisplays = json.optBoolean("virtual_displays", true),
        proStepUpRequired = json.optBoolean("pro_step_up_required", false),
        proTotpAvailable = json.optBoolean("pro_totp_available", false),
        proTotpEnrolled = json.optBoolean("pro_totp_enrolled", false),
        proClipboardRevokeAvailable = json.optBoolean("pro_clipboard_revoke_available", false),
        wolAvailable = json.optBoolean("wol_available", false),
        remoteElevationAvailable = json.optBoolean("remote_elevation_available", false),
        friendsGuest = json.optBoolean("friends_guest", false),
        friendsHost = json.optBoolean("friends_host", false),
        friendsLoan = json.optBoolean("friends_loan", false),
        friendsMulti = json.optBoolean("friends_multi", false),
    )
}

/**
 * id and device_id are required and an unknown mode throws. Absent permissions are parsed from an
 * empty object, which gives no rights, maxParticipants 1 and no targets.
 */
fun parseFriendInvite(json: JSONObject): FriendInvite = FriendInvite(
    id = json.getString("id"),
    deviceId = json.getString("device_id"),
    deviceName = json.optString("device_name", "PC Lume"),
    hostDisplayName = json.optString("host_display_name", "Hote Lume"),
    guestDisplayName = json.optString("guest_display_name").takeIf { it.isNotBlank() && !json.isNull("guest_display_name") },
    guestDeviceLabel = json.optString("guest_device_label").takeIf { it.isNotBlank() && !json.isNull("guest_device_label") },
    mode = FriendMode.fromWire(json.optString("mode", "coop")),
    status = json.optString("status", "pending"),
    permissionVersion = json.optInt("permission_version", 1),
    permissions = FriendPermissions.fromJson(json.optJSONObject("permissions") ?: JSONObject()),
    durationSeconds = json.optInt("duration_secs", 3600),
    expiresAt = json.optString("expires_at"),
    scheduledEndAt = json.optString("scheduled_end_at").takeIf { it.isNotBlank() && !json.isNull("scheduled_end_at") },
)

/**
 * A missing invites array gives an empty list, but a single invite that fails to parse fails the
 * whole list.
 */
fun parseFriendInvites(json: JSONObject): List<FriendInvite> {
    val list = json.optJSONArray("invites") ?: JSONArray()
    return List(list.length()) { index -> parseFriendInvite(list.getJSONObject(index)) }
}

fun parseFriendInviteCreated(json: JSONObject): FriendInviteCreated = FriendInviteCreated(
    invite = parseFriendInvite(json.getJSONObject("invite")),
    code = json.getString("code"),
    joinPath = json.optString("join_path", "/#/friends"),
)

/**
 * Every field is required; expires_at is read as a Long and is compared in seconds during
 * activation.
 */
fun parseFriendActivation(json: JSONObject): FriendActivation = FriendActivation(
    inviteId = json.getString("invite_id"),
    participantId = json.getString("participant_id"),
    deviceId = json.getString("device_id"),
    relayUrl = json.getString("relay_url"),
    clientTicket = json.getString("client_ticket"),
    activationGrant = json.getString("activation_grant"),
    expiresAtSeconds = json.getLong("expires_at"),
)

/**
 * Drops whitespace and hyphens, then uppercases, so abcd-12 34 becomes ABCD1234. It checks neither
 * length nor alphabet.
 */
fun normalizeFriendCode(raw: String): String = buildString {
    raw.forEach { character ->
        if (!character.isWhitespace() && character != '-') append(character)
    }
}.uppercase()

fun friendCodeFromQr(raw: String): String? {
    val code = pairingCodeFromQr(raw)?.let(::normalizeFriendCode) ?: return null
    if (code.length != 8 || code.any { it !in FRIEND_CODE_ALPHABET }) return null
    return code
}

/**
 * Decides by the literal start of the JSON text: key and shortcut need keyboard, and mouse, wheel
 * and pen need mouse. Any other type, key order or spacing returns false.
 */
fun friendInputAllowed(json: String, permissions: FriendPermissions): Boolean = when {
    json.startsWith("""{"type":"key"""") -> permissions.keyboard
    json.startsWith("""{"type":"shortcut"""") -> permissions.keyboard
    json.startsWith("""{"type":"mouse"""") -> permissions.mouse
    json.startsWith("""{"type":"wheel"""") -> permissions.mouse
    json.startsWith("""{"type":"pen"""") -> permissions.mouse
    else -> false
}

/**
 * 32 characters: the ten digits plus the letters without I, L, O and U.
 */
private const val FRIEND_CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
