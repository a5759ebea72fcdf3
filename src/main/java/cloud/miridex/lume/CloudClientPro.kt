package cloud.miridex.lume

import java.net.URLEncoder
import java.util.WeakHashMap
import org.json.JSONObject

// Lume Pro and diagnostic calls of the account client, on the /v1/pro/ and /v1/diagnostics/ routes.
// Pro routes carry the account bearer and, while one is held, the step-up grant as the cookie
// below; a route that needs the sas answers 428 without it.

/** Cookie name under which the step-up token travels (executeRaw's extra credential). */
internal const val PRO_STEP_UP_COOKIE = "lume_pro_step_up"

// One step-up memory per client, tied to the account that obtained it.
private class ProStepUpSlot(var account: String, val memory: ProStepUpMemory = ProStepUpMemory())

private val proStepUpSlots = WeakHashMap<CloudClient, ProStepUpSlot>()

/** The sas of the signed-in account; a change of account forgets the previous one. */
internal val CloudClient.proStepUpMemory: ProStepUpMemory
    get() = synchronized(proStepUpSlots) {
        val slot = proStepUpSlots.getOrPut(this) { ProStepUpSlot(email) }
        if (!slot.account.equals(email, ignoreCase = true)) {
            slot.account = email
            slot.memory.clear()
        }
        slot.memory
    }

private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

/**
 * One Pro exchange: signed out fails as a rejected session (401) without a request. Any non-2xx
 * becomes CloudException with its status, so 401/403/428 lock the panel.
 */
private suspend fun CloudClient.proCall(method: String, path: String, body: JSONObject? = null): String {
    val token = jwt?.takeIf(String::isNotEmpty)
        ?: throw CloudException("connecte-toi à ton compte Lume", 401)
    val grant = proStepUpMemory.current(nowSeconds())
    val response = executeRaw(
        method,
        "$apiBase$path",
        body?.toString(),
        token,
        grant?.let { "$PRO_STEP_UP_COOKIE=${it.token}" },
    )
    return requireSuccess(response)
}

private fun encoded(value: String): String = URLEncoder.encode(value, "UTF-8")

/** Confirms the identity and keeps the granted sas; a clear or a newer step-up meanwhile wins. */
suspend fun CloudClient.proStepUp(method: ProStepUpMethod, secret: String) {
    val body = proStepUpBody(method, secret)
    val memory = proStepUpMemory
    val ticket = memory.begin()
    val grant = parseProStepUpGrant(JSONObject(proCall("POST", "/v1/pro/step-up", body)), nowSeconds())
    memory.commit(ticket, grant)
}

fun CloudClient.clearProStepUp() = proStepUpMemory.clear()

/** One page of the fleet; the query is bounded as the panel shows it. */
suspend fun CloudClient.proFleet(query: String, clientId: String?, cursor: String?, limit: Int = 200): ProFleet {
    val parameters = buildList {
        add("q=${encoded(boundedProFleetQuery(query))}")
        clientId?.let { add("client_id=${encoded(it)}") }
        cursor?.let { add("cursor=${encoded(it)}") }
        add("limit=${limit.coerceIn(1, 200)}")
    }
    return parseProFleet(JSONObject(proCall("GET", "/v1/pro/fleet?${parameters.joinToString("&")}")))
}

suspend fun CloudClient.createProClient(
    name: String,
    contactName: String?,
    contactEmail: String?,
    notes: String?,
): ProClient = parseProClient(
    JSONObject(proCall("POST", "/v1/pro/clients", proClientBody(name, contactName, contactEmail, notes))),
)

suspend fun CloudClient.updateProClient(value: ProClient) {
    proCall(
        "PUT",
        "/v1/pro/clients/${encoded(value.id)}",
        proClientBody(value.name, value.contactName, value.contactEmail, value.notes),
    )
}

suspend fun CloudClient.deleteProClient(id: String) {
    proCall("DELETE", "/v1/pro/clients/${encoded(id)}")
}

/** Sends the deleted client as it was; the answer says whether it came back. */
suspend fun CloudClient.restoreProClient(value: ProClient): ProRestoreResult = parseProRestore(
    JSONObject(
        proCall(
            "POST",
            "/v1/pro/clients/${encoded(value.id)}/restore",
            proClientBody(value.name, value.contactName, value.contactEmail, value.notes),
        ),
    ),
)

suspend fun CloudClient.classifyProDevice(
    id: String,
    clientId: String?,
    kind: ProDeviceKind,
    hypervisor: String?,
    notes: String?,
) {
    proCall("PUT", "/v1/pro/devices/${encoded(id)}", proDeviceBody(clientId, kind, hypervisor, notes))
}

suspend fun CloudClient.configureProWake(id: String, site: String, mac: String?, clear: Boolean, bridge: Boolean) {
    proCall("PUT", "/v1/pro/devices/${encoded(id)}/wake", proWakeBody(site, mac, clear, bridge))
}

suspend fun CloudClient.wakeProDevice(id: String): ProWakeResult =
    parseProWake(JSONObject(proCall("POST", "/v1/pro/devices/${encoded(id)}/wake")))

/** A null id revokes the clipboard of the whole fleet. */
suspend fun CloudClient.proClipboardRevoke(id: String?): ProClipboardRevokeResult = parseProClipboardRevoke(
    JSONObject(
        proCall(
            "POST",
            if (id == null) "/v1/pro/clipboard/revoke" else "/v1/pro/devices/${encoded(id)}/clipboard/revoke",
        ),
    ),
)

suspend fun CloudClient.proTotpEnroll(): ProTotpEnrollment =
    parseProTotpEnrollment(JSONObject(proCall("POST", "/v1/pro/totp/enroll")))

suspend fun CloudClient.proTotpConfirm(code: String) {
    proCall("POST", "/v1/pro/totp/confirm", JSONObject().put("code", code))
}

suspend fun CloudClient.proTotpRecoveryCodes(): List<String> =
    parseProRecoveryCodes(JSONObject(proCall("POST", "/v1/pro/totp/recovery-codes")))

suspend fun CloudClient.proTotpDisable() {
    proCall("DELETE", "/v1/pro/totp")
}

/** Uploads a native report; a consented (manual) send skips the automatic-send setting. Returns the receipt id. */
internal suspend fun CloudClient.uploadCampaignReport(report: NativeCampaignReport, consentAccepte: Boolean): String =
    uploadCampaignReportBody(manual = consentAccepte, report = report)

/** The bearer for a diagnostic upload, or null while signed out (read from any thread). */
fun CloudClient.jetonPourDiagnostic(): String? =
    synchronized(sessionStateLock) { jwt?.takeIf(String::isNotEmpty) }
