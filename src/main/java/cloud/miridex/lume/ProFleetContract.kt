/*
 * Converts between JSON and the Pro fleet model: builders turn user input into request bodies for
 * step-up, client, device and Wake calls, and parsers turn responses into grants, fleet pages and
 * results. Builders trim and truncate text to fixed lengths and use require on empty required
 * fields, so bad input fails with IllegalArgumentException before a body is built. Parsers fill
 * optional fields through optionalString and opt defaults, but getString on ids and names throws
 * JSONException when they are absent. Pages parsed by parseProFleet can be combined with
 * mergeProFleetPages, which keeps the last entry seen for each id.
 */
package cloud.miridex.lume

import org.json.JSONArray
import org.json.JSONObject

internal const val PRO_FLEET_QUERY_MAX_CHARS = 120
/**
 * Longest accepted step-up lifetime, in seconds; parseProStepUpGrant rejects any expiry later than
 * now plus this value.
 */
internal const val PRO_STEP_UP_MAX_LIFETIME_SECONDS = 900L

/**
 * Trims before truncating, so "  abc  " becomes "abc" and a 200-character query keeps its first
 * 120 characters.
 */
internal fun boundedProFleetQuery(raw: String): String = raw.trim().take(PRO_FLEET_QUERY_MAX_CHARS)

/**
 * Passwords are only truncated, so surrounding spaces stay part of the secret, while TOTP and
 * recovery codes are trimmed first. Only emptiness is checked, so a password of spaces passes but
 * a code of spaces is rejected.
 */
internal fun proStepUpBody(method: ProStepUpMethod, secret: String): JSONObject {
    val cleaned = when (method) {
        ProStepUpMethod.PASSWORD -> secret.take(256)
        ProStepUpMethod.TOTP, ProStepUpMethod.RECOVERY -> secret.trim().take(256)
    }.also { require(it.isNotEmpty()) { "secret Pro vide" } }
    return JSONObject().put(
        when (method) {
            ProStepUpMethod.PASSWORD -> "password"
            ProStepUpMethod.TOTP -> "totp_code"
            ProStepUpMethod.RECOVERY -> "recovery_code"
        },
        cleaned,
    )
}

/**
 * A missing expires_at defaults to 0 and fails the expiry check, and a missing token becomes an
 * empty string and fails the length check. Example with nowSeconds 1000: 1900 is accepted, while
 * 1000 and 1901 are rejected.
 */
internal fun parseProStepUpGrant(json: JSONObject, nowSeconds: Long): ProStepUpGrant {
    val token = json.optString("token")
    val expiresAt = json.optLong("expires_at", 0L)
    require(token.length in 16..4096) { "jeton de sas Pro invalide" }
    require(expiresAt > nowSeconds) { "sas Pro deja expire" }
    require(expiresAt <= nowSeconds + PRO_STEP_UP_MAX_LIFETIME_SECONDS) { "duree de sas Pro excessive" }
    return ProStepUpGrant(token = token, expiresAtSeconds = expiresAt)
}

/**
 * Missing arrays give an empty page. A single entry without id, name or relay_url throws and fails
 * the whole page. Negative totals are clamped to 0. Example with no totals sent: three devices
 * with two online give totalDevices 3 and onlineDevices 2.
 */
internal fun parseProFleet(json: JSONObject): ProFleet {
    val clientsJson = json.optJSONArray("clients") ?: JSONArray()
    val devicesJson = json.optJSONArray("devices") ?: JSONArray()
    val clients = (0 until clientsJson.length()).map { index ->
        val item = clientsJson.getJSONObject(index)
        ProClient(
            id = item.getString("id"),
            name = item.getString("name"),
            contactName = item.optionalString("contact_name"),
            contactEmail = item.optionalString("contact_email"),
            notes = item.optionalString("notes"),
        )
    }
    val devices = (0 until devicesJson.length()).map { index ->
        val item = devicesJson.getJSONObject(index)
        ProDevice(
            id = item.getString("id"),
            name = item.getString("name"),
            relayUrl = item.getString("relay_url"),
            online = item.optBoolean("online", false),
            clientId = item.optionalString("client_id"),
            kind = ProDeviceKind.fromWire(item.optString("kind")),
            hypervisor = item.optionalString("hypervisor"),
            notes = item.optionalString("notes"),
            wolSite = item.optionalString("wol_site"),
            wolConfigured = item.optBoolean("wol_configured", false),
            wolBridge = item.optBoolean("wol_bridge", false),
            wolBridgeReady = item.optBoolean("wol_bridge_ready", false),
            wakeAvailable = item.optBoolean("wake_available", false),
        )
    }
    // Missing totals fall back to counts taken from this page.
    return ProFleet(
        clients = clients,
        devices = devices,
        nextCursor = json.optionalString("next_cursor"),
        totalDevices = json.optInt("total_devices", devices.size).coerceAtLeast(0),
        onlineDevices = json.optInt("online_devices", devices.count { it.online }).coerceAtLeast(0),
        vmDevices = json.optInt("vm_devices", devices.count { it.kind == ProDeviceKind.VM }).coerceAtLeast(0),
    )
}

/**
 * Missing or negative counts become 0.
 */
internal fun parseProClipboardRevoke(json: JSONObject): ProClipboardRevokeResult =
    ProClipboardRevokeResult(
        targeted = json.optInt("targeted", 0).coerceAtLeast(0),
        reached = json.optInt("reached", 0).coerceAtLeast(0),
    )

/**
 * Missing ids become empty strings rather than null, and both ids are cut to 120 characters.
 */
internal fun parseProWake(json: JSONObject): ProWakeResult = ProWakeResult(
    requestId = json.optString("request_id").take(120),
    bridgeDeviceId = json.optString("bridge_device_id").take(120),
    delivered = json.optBoolean("delivered", false),
)

/**
 * An unknown or missing state counts as a changed target.
 */
internal fun parseProRestore(json: JSONObject): ProRestoreResult = ProRestoreResult(
    when (json.optString("state")) {
        "restored" -> ProRestoreState.RESTORED
        "client_conflict" -> ProRestoreState.CLIENT_CONFLICT
        else -> ProRestoreState.TARGET_CHANGED
    },
)

/**
 * Applies the same mapping as the client entries inside parseProFleet.
 */
internal fun parseProClient(json: JSONObject): ProClient = ProClient(
    id = json.getString("id"),
    name = json.getString("name"),
    contactName = json.optionalString("contact_name"),
    contactEmail = json.optionalString("contact_email"),
    notes = json.optionalString("notes"),
)

/**
 * Optional fields that are null or blank are sent as an explicit JSON null, so every key is always
 * present; for example, contactEmail "  " gives "contact_email": null.
 */
internal fun proClientBody(
    name: String,
    contactName: String?,
    contactEmail: String?,
    notes: String?,
): JSONObject = JSONObject()
    .put("name", name.trim().take(120).also { require(it.isNotEmpty()) { "nom client vide" } })
    .putNullable("contact_name", contactName?.normalizedProText(120))
    .putNullable("contact_email", contactEmail?.normalizedProText(200))
    .putNullable("notes", notes?.normalizedProText(2000))

internal fun proDeviceBody(
    clientId: String?,
    kind: ProDeviceKind,
    hypervisor: String?,
    notes: String?,
): JSONObject {
    // UNSUPPORTED is rejected up front, and every other kind except VM is sent as "pc".
    require(kind != ProDeviceKind.UNSUPPORTED) { "type de machine non pris en charge" }
    return JSONObject()
        .putNullable("client_id", clientId?.normalizedProText(120))
        .put("kind", if (kind == ProDeviceKind.VM) "vm" else "pc")
        .putNullable("hypervisor", hypervisor?.normalizedProText(80))
        .putNullable("notes", notes?.normalizedProText(2000))
}

/**
 * Unlike the other builders, a null or blank mac leaves the key out entirely instead of sending
 * null. clear_mac and bridge are always written.
 */
internal fun proWakeBody(
    site: String,
    mac: String?,
    clearMac: Boolean,
    bridge: Boolean,
): JSONObject = JSONObject()
    .put("site", site.trim().take(64).also { require(it.isNotEmpty()) { "site Wake vide" } })
    .apply { mac?.normalizedProText(32)?.let { put("mac", it) } }
    .put("clear_mac", clearMac)
    .put("bridge", bridge)

internal fun parseProTotpEnrollment(json: JSONObject): ProTotpEnrollment {
    val secret = json.optString("secret").take(256)
    val otpauthUri = json.optString("otpauth_uri").take(2048)
    // Both values are truncated before the check, and the URI must begin with the otpauth scheme
    // prefix.
    require(secret.isNotBlank() && otpauthUri.startsWith("otpauth://")) { "reponse TOTP invalide" }
    return ProTotpEnrollment(secret = secret, otpauthUri = otpauthUri)
}

/**
 * A missing array throws IllegalStateException. Blank entries are dropped and the rest are cut to
 * 128 characters; if every entry is blank, the result is empty and require throws.
 */
internal fun parseProRecoveryCodes(json: JSONObject): List<String> {
    val array = json.optJSONArray("recovery_codes") ?: error("codes de secours absents")
    return (0 until array.length())
        .mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() }?.take(128) }
        .also { require(it.isNotEmpty()) { "codes de secours vides" } }
}

private fun JSONObject.putNullable(name: String, value: String?): JSONObject =
    put(name, value ?: JSONObject.NULL)

/**
 * Returns null for an absent key, a JSON null or blank text, and otherwise returns the trimmed
 * value.
 */
private fun JSONObject.optionalString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).trim().takeIf { it.isNotBlank() } else null

/**
 * Trims before truncating, and blank input becomes null. Example: "  ab  " with a maximum of 1
 * gives "a".
 */
private fun String.normalizedProText(maxCharacters: Int): String? =
    trim().takeIf { it.isNotEmpty() }?.take(maxCharacters)

// Entries are de-duplicated by id; a later page replaces an earlier entry with the same id.
internal fun mergeProFleetPages(base: ProFleet, page: ProFleet): ProFleet =
    base.copy(
        clients = (base.clients + page.clients).associateBy { it.id }.values.toList(),
        devices = (base.devices + page.devices).associateBy { it.id }.values.toList(),
        nextCursor = page.nextCursor,
        totalDevices = maxOf(base.totalDevices, page.totalDevices, (base.devices + page.devices).associateBy { it.id }.size),
        onlineDevices = maxOf(base.onlineDevices, page.onlineDevices),
        vmDevices = maxOf(base.vmDevices, page.vmDevices),
    )
