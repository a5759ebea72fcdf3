// Stand-in for the Lume cloud account API (the routes CloudClient calls under $apiBase/v1/...): an in-process
// HTTP server on 127.0.0.1 that keeps accounts, sessions, PCs and wake beacons in memory and answers from them.
//
// In tests:   val base = CloudStandIn().apply { seedAccount(mail, pwd); seedPc(mail, "Bureau", "127.0.0.1:9876") }.start()
//             System.setProperty("lume.api.base", base)   // the app's one setting (CloudClient.apiBase)
// As a command (class path = target/classes + kotlin-stdlib + android-all for org.json):
//   java cloud.miridex.lume.standin.CloudStandIn [--port N] --account mail:password [--pc mail,name,host:port]
//        [--beacon mail,name] [--pairing name,host:port (prints the code)]   then start the app with -Dlume.api.base=<the printed URL>.
//
// Routes. Named in the app: POST /v1/auth/login. The others are not named by any line of the app; they follow its
// /v1/ style:
//   POST /v1/auth/login              {"email","password"} -> 200 {"jwt"} + Set-Cookie streamlink_rt; wrong -> 401
//   POST /v1/auth/refresh            Cookie streamlink_rt -> 200 {"jwt"} + rotated cookie (the old one dies); else 401
//   POST /v1/auth/logout             Bearer and/or cookie -> 200 {}, the session is gone; nothing valid -> 401
//   GET  /v1/account/capabilities    Bearer -> the account's capability flags (wire names, e.g. "wol_available")
//   GET  /v1/devices                 Bearer -> [{id,name,relay_url,relay_token,online,device_kind,wake_status,
//                                    wake_available,wake_local_available}]: a PC seeded with a wake MAC has a wake
//                                    route, through an online wake beacon of the account (wake_available), else by a
//                                    magic packet from the app on the PC's network (wake_local_available)
//   PUT  /v1/devices/{id}            {"name"} (1-64 characters) renames the PC or wake beacon -> {id,name}; else 404/400
//   POST /v1/devices/{id}/revoke     the PC or wake beacon leaves the account -> {}; another id 404
//   POST /v1/devices/{id}/wake       a PC with a wake route: 202 {request_id,delivered[,local_mac]} and the PC lists
//                                    online wakeDelayMs later; already online 202 without waking; no route 409
//   GET  /v1/wake-beacons            Bearer -> [{id,name,online}]
//   GET  /v1/turn                    Bearer -> {ice_servers:[{urls:["turn:127.0.0.1:3478?transport=udp"],username,credential}]}:
//                                    a TURN entry on this machine, with a one-day credential for the account
//                                    (username "<expiry>:<e-mail>", credential HMAC-SHA1 of it, base64)
//   POST /v1/pairing/claim           {"code","name"} -> {device_id,relay_url,device_kind}; the PC (or beacon) waiting with
//                                    that code joins the account; unknown code 404, used code 409, no code 400
//   POST /v1/devices/{id}/ticket     -> {"ticket"} for a PC of the account; another id 404
//   Lume Friends (the account needs "friends_host" to invite and "friends_guest" to join, else 403):
//   POST /v1/friends/invites         {device_id,duration_secs,permissions,guest_email?} -> {invite,code,join_path}
//   GET  /v1/friends/invites         the host's invites {invites:[...]}; GET /v1/friends/participations: the guest's
//   GET  /v1/friends/invites/{id}    host or guest of it -> the invite; anyone else 404
//   POST /v1/friends/claim           {"code"} pending -> claimed (unknown 404, taken 409, expired 410, other e-mail 403)
//   POST /v1/friends/invites/{id}/accept    guest: claimed -> guest_accepted
//   POST /v1/friends/invites/{id}/approve   host, {permissions} no wider than granted: guest_accepted -> approved
//   POST /v1/friends/invites/{id}/refuse    host: claimed/guest_accepted -> refused
//   POST /v1/friends/invites/{id}/stop      host: any open state -> stopped
//   POST /v1/friends/invites/{id}/activate  guest: approved/active -> active, {invite_id,participant_id,device_id,
//                                    relay_url,client_ticket,activation_grant,expires_at}; stopped/refused/expired 410
//   A state that does not allow the step answers 409. An invite's code lasts 15 min (FRIEND_CODE_TTL_MS).
//   Relay (where ConnectionTarget.baseUrl() sends relay targets while lume.api.base is set):
//   ANY  /h/{PC id}/api/v1/...       Bearer ticket-{PC id}-... (a ticket or Friends client_ticket for that PC) -> forwarded
//   ANY  /h/{relay token}/api/v1/... to the PC's agent address, its answer as is; unknown 404, no ticket 401, offline 502
//   App update (AppUpdater and UpdateSecurityPolicy follow lume.api.base), no bearer, after seedRelease:
//   GET  /dev/android-dev.json       {versionCode,versionName,url,sha256,notes} of the seeded release; none seeded 404
//   GET  /dev/lume-android-{name}.apk  the seeded package bytes; another name 404
// A missing or unknown bearer answers 401, an unknown route 404, a wrong method 405.
package cloud.miridex.lume.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class CloudStandIn(private val port: Int = 0) {
    private class Pc(val id: String, var name: String, val address: String, private val up: Boolean, val relayToken: String,
                     val wakeMac: String? = null) {
        /** When a requested wake brings it online (never until one is requested). */
        var wokenAt = Long.MAX_VALUE
        val online get() = up || System.currentTimeMillis() >= wokenAt
    }
    private class Beacon(val id: String, var name: String, val online: Boolean)
    private class Account(val email: String, val password: String, val capabilities: Map<String, Boolean>) {
        val pcs = mutableListOf<Pc>()
        val beacons = mutableListOf<Beacon>()
    }
    // One sign-in: its access token and refresh cookie value change together on refresh.
    private class Session(val account: Account, var access: String, var refresh: String)

    // All state below is guarded by this.
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableListOf<Session>()
    private var nextId = 1
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also(random::nextBytes)
    // A PC or wake beacon showing a pairing code, not yet in any account.
    private class Waiting(val name: String, val address: String, val kind: String)
    private val waitingPairings = mutableMapOf<String, Waiting>()
    private val usedPairingCodes = mutableSetOf<String>()
    private class Invite(
        val id: String, val host: Account, val pc: Pc, val code: String, val createdAt: Long, val durationSecs: Int,
        var permissions: JSONObject, val guestEmail: String?,
    ) {
        var status = "pending"
        var permissionVersion = 1
        var guest: Account? = null
        var activatedAt = 0L
    }
    private val invites = mutableListOf<Invite>()
    private class Release(val versionCode: Long, val versionName: String, val apk: ByteArray, val sha256: String, val beforeDownload: () -> Unit)
    private var release: Release? = null
    /** How long a requested wake takes before the PC lists online. */
    @Volatile var wakeDelayMs = 300L
    /** How long the PC inventory takes to answer (a slow service, for the start-up barrier). */
    @Volatile var inventoryDelayMs = 0L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The e-mail is matched without regard to case; the password exactly. */
    @Synchronized
    fun seedAccount(email: String, password: String, capabilities: Map<String, Boolean> = emptyMap()) {
        accounts[email.trim().lowercase()] = Account(email.trim(), password, capabilities)
    }

    /** Adds a PC to the account; its relay_url points at the agent's address (e.g. "127.0.0.1:9876"). Returns its id. */
    @Synchronized
    fun seedPc(email: String, name: String, address: String, online: Boolean = true, wakeMac: String? = null): String {
        val pc = Pc("pc-${nextId++}", name, address, online, token(18), wakeMac)
        account(email).pcs += pc
        return pc.id
    }

    /** The relay token of a seeded PC: the code a user can type on the app's LOCAL page to reach it through the relay. */
    @Synchronized
    fun relayToken(pcId: String): String = accounts.values.flatMap { it.pcs }.first { it.id == pcId }.relayToken

    @Synchronized
    fun seedWakeBeacon(email: String, name: String, online: Boolean = true): String {
        val beacon = Beacon("beacon-${nextId++}", name, online)
        account(email).beacons += beacon
        return beacon.id
    }

    /**
     * A PC (kind "helio", address e.g. "127.0.0.1:9876") or a wake beacon (kind "wake_beacon") waiting to be paired;
     * returns the code it shows: 8 characters of 0-9A-Z without I, L, O, U. It joins the account that claims it.
     */
    @Synchronized
    fun seedPairingCode(name: String, address: String, kind: String = "helio"): String {
        val code = code()
        waitingPairings[code] = Waiting(name, address, kind)
        return code
    }

    /**
     * The app release the update manifest announces: its package bytes and their sha256 (given, so a test can announce
     * a wrong one). beforeDownload runs when the package is asked for, before it is sent.
     */
    @Synchronized
    fun seedRelease(
        versionCode: Long, versionName: String, apk: ByteArray,
        sha256: String = java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
        beforeDownload: () -> Unit = {},
    ) {
        release = Release(versionCode, versionName, apk, sha256, beforeDownload)
    }

    /** Every access token given so far answers 401 from now on; refresh cookies stay valid. */
    @Synchronized
    fun expireAccessTokens() {
        sessions.forEach { it.access = "" }
    }

    /** Starts listening on 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:40123". */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            val pool = Executors.newCachedThreadPool { task -> Thread(task, "cloud-stand-in").apply { isDaemon = true } }
            it.executor = pool
            it.createContext("/") { exchange ->
                exchange.use { runCatching { handle(it) }.onFailure { _ -> runCatching { reply(it, 500, error("internal")) } } }
            }
            it.start()
            server = it
            executor = pool
        }
        return "http://127.0.0.1:${running.address.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun account(email: String): Account =
        accounts[email.trim().lowercase()] ?: throw IllegalArgumentException("no seeded account $email")

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path.trimEnd('/') == "/v1/devices" && exchange.requestMethod == "GET") Thread.sleep(inventoryDelayMs)
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (exchange.requestURI.path.startsWith("/h/")) return relay(exchange, method, body)
        synchronized(this) {
            when (val path = exchange.requestURI.path.trimEnd('/')) {
                "/v1/auth/login" -> if (method != "POST") reply(exchange, 405, error("method_not_allowed")) else login(exchange, body)
                "/v1/auth/refresh" -> if (method != "POST") reply(exchange, 405, error("method_not_allowed")) else refresh(exchange)
                "/v1/auth/logout" -> if (method != "POST") reply(exchange, 405, error("method_not_allowed")) else logout(exchange)
                "/v1/account/capabilities", "/v1/devices", "/v1/wake-beacons", "/v1/turn" -> {
                    val account = bearerSession(exchange)?.account
                    when {
                        method != "GET" -> reply(exchange, 405, error("method_not_allowed"))
                        account == null -> reply(exchange, 401, error("unauthorized"))
                        path == "/v1/account/capabilities" -> reply(exchange, 200, JSONObject(account.capabilities + proCapabilities(account)).toString())
                        path == "/v1/devices" -> reply(exchange, 200, JSONArray(account.pcs.map { pcJson(it, account) }).toString())
                        path == "/v1/turn" -> reply(exchange, 200, JSONObject().put("ice_servers", JSONArray().put(turnServer(account))).toString())
                        else -> reply(exchange, 200, JSONArray(account.beacons.map(::beaconJson)).toString())
                    }
                }
                else -> if (!links(exchange, method, path, body) && !devices(exchange, method, path, body) &&
                    !labPro(exchange, method, path, body)) reply(exchange, 404, error("not_found"))
            }
        }
    }

    /**
     * The relay: /h/<PC id>/... with a ticket minted for that PC (Bearer ticket-<PC id>-...), or /h/<relay token>/...,
     * goes on as sent to that PC's agent address; the agent's answer comes back unchanged.
     */
    private fun relay(exchange: HttpExchange, method: String, body: String) {
        val uri = exchange.requestURI
        val id = uri.path.removePrefix("/h/").substringBefore('/')
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val pc = synchronized(this) { accounts.values.flatMap { it.pcs }.firstOrNull { it.id == id || it.relayToken == id } }
        when {
            pc == null -> return reply(exchange, 404, error("relay_host_not_found"))
            pc.id == id && bearer?.startsWith("ticket-$id-") != true -> return reply(exchange, 401, error("invalid_ticket"))
            !pc.online -> return reply(exchange, 502, error("host_offline"))
        }
        val base = if ("://" in pc!!.address) pc.address else "http://${pc.address}"
        val con = java.net.URL(base + uri.rawPath.removePrefix("/h/$id") + (uri.rawQuery?.let { "?$it" } ?: ""))
            .openConnection() as java.net.HttpURLConnection
        con.requestMethod = method
        exchange.requestHeaders.getFirst("Content-Type")?.let { con.setRequestProperty("Content-Type", it) }
        if (method == "POST") {
            con.doOutput = true
            con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = runCatching { con.responseCode }.getOrElse { return reply(exchange, 502, error("host_unreachable")) }
        val answer = (if (code < 400) con.inputStream else con.errorStream)?.use { it.readBytes() }?.toString(Charsets.UTF_8)
        reply(exchange, code, answer.orEmpty())
    }

    /** Pairing, relay tickets and Lume Friends. False when the path is none of theirs. */
    private fun links(exchange: HttpExchange, method: String, path: String, body: String): Boolean {
        if (path.startsWith("/dev/")) return update(exchange, method, path)
        val parts = path.removePrefix("/v1/").split('/')
        val known = path == "/v1/pairing/claim" || path == "/v1/friends/claim" || path == "/v1/friends/participations" ||
            (parts.size == 3 && parts[0] == "devices" && parts[2] == "ticket") ||
            (parts[0] == "friends" && parts.getOrNull(1) == "invites" && parts.size in 2..4)
        if (!known) return false
        val account = bearerSession(exchange)?.account ?: return true.also { reply(exchange, 401, error("unauthorized")) }
        val json = runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrNull()
            ?: return true.also { reply(exchange, 400, error("invalid_request")) }
        val allowed = when {
            path == "/v1/friends/participations" || (parts[0] == "friends" && parts.size == 3) -> setOf("GET")
            path == "/v1/friends/invites" -> setOf("GET", "POST")
            else -> setOf("POST")
        }
        if (method !in allowed) {
            reply(exchange, 405, error("method_not_allowed"))
            return true
        }
        val (status, answer) = when {
            path == "/v1/pairing/claim" -> claimPairing(account, json)
            parts[0] == "devices" -> account.pcs.firstOrNull { it.id == parts[1] }
                ?.let { 200 to JSONObject().put("ticket", "ticket-${it.id}-${token(18)}") }
                ?: (404 to JSONObject(error("device_not_found")))
            path == "/v1/friends/claim" -> claimInvite(account, json.optString("code"))
            path == "/v1/friends/participations" ->
                200 to JSONObject().put("invites", JSONArray(invites.filter { it.guest === account }.map(::inviteJson)))
            parts.size == 2 && method == "GET" ->
                200 to JSONObject().put("invites", JSONArray(invites.filter { it.host === account }.map(::inviteJson)))
            parts.size == 2 -> createInvite(account, json)
            else -> inviteStep(account, parts[2], parts.getOrNull(3), json)
        }
        reply(exchange, status, answer.toString())
        return true
    }

    private fun update(exchange: HttpExchange, method: String, path: String): Boolean {
        val seeded = release
        val apkPath = seeded?.let { "/dev/lume-android-${it.versionName}.apk" }
        when {
            method != "GET" -> reply(exchange, 405, error("method_not_allowed"))
            seeded == null -> reply(exchange, 404, error("no_release"))
            path == "/dev/android-dev.json" -> reply(exchange, 200, JSONObject().put("versionCode", seeded.versionCode)
                .put("versionName", seeded.versionName).put("url", "http://127.0.0.1:${server!!.address.port}$apkPath")
                .put("sha256", seeded.sha256).put("notes", "Version ${seeded.versionName}").toString())
            path == apkPath -> {
                seeded.beforeDownload()
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, seeded.apk.size.toLong())
                exchange.responseBody.use { it.write(seeded.apk) }
            }
            else -> reply(exchange, 404, error("not_found"))
        }
        return true
    }

    private fun claimPairing(account: Account, json: JSONObject): Pair<Int, JSONObject> {
        val code = json.optString("code").filterNot(Char::isWhitespace).uppercase()
        if (code.isEmpty()) return 400 to JSONObject(error("invalid_request"))
        val waiting = waitingPairings.remove(code)
            ?: return (if (code in usedPairingCodes) 409 to JSONObject(error("pairing_code_used"))
            else 404 to JSONObject(error("pairing_code_unknown")))
        usedPairingCodes += code
        val name = json.optString("name").trim().ifEmpty { waiting.name }
        val answer = JSONObject().put("device_kind", waiting.kind)
        if (waiting.kind == "wake_beacon") {
            val beacon = Beacon("beacon-${nextId++}", name, true)
            account.beacons += beacon
            answer.put("device_id", beacon.id).put("relay_url", "")
        } else {
            val pc = Pc("pc-${nextId++}", name, waiting.address, true, token(18))
            account.pcs += pc
            answer.put("device_id", pc.id).put("relay_url", pcJson(pc).getString("relay_url"))
        }
        return 200 to answer
    }

    private fun createInvite(host: Account, json: JSONObject): Pair<Int, JSONObject> {
        if (host.capabilities["friends_host"] != true) return 403 to JSONObject(error("friends_host_not_allowed"))
        val pc = host.pcs.firstOrNull { it.id == json.optString("device_id") }
            ?: return 404 to JSONObject(error("device_not_found"))
        val seconds = json.optInt("duration_secs")
        val permissions = json.optJSONObject("permissions")
        if (seconds !in listOf(1800, 3600, 7200, 14400) || permissions == null) return 400 to JSONObject(error("invalid_request"))
        val invite = Invite(
            "inv-${nextId++}", host, pc, code(), System.currentTimeMillis(), seconds, permissions,
            json.optString("guest_email").trim().takeIf(String::isNotEmpty),
        )
        invites += invite
        return 200 to JSONObject().put("invite", inviteJson(invite)).put("code", invite.code).put("join_path", "/#/friends")
    }

    private fun claimInvite(guest: Account, raw: String): Pair<Int, JSONObject> {
        if (guest.capabilities["friends_guest"] != true) return 403 to JSONObject(error("friends_guest_not_allowed"))
        val code = raw.filter { !it.isWhitespace() && it != '-' }.uppercase()
        val invite = invites.firstOrNull { it.code == code } ?: return 404 to JSONObject(error("invite_not_found"))
        expire(invite)
        return when {
            invite.host === guest -> 409 to JSONObject(error("own_invite"))
            invite.guest === guest -> 200 to inviteJson(invite)
            invite.status == "expired" -> 410 to JSONObject(error("invite_expired"))
            invite.status != "pending" -> 409 to JSONObject(error("invite_taken"))
            invite.guestEmail != null && !invite.guestEmail.equals(guest.email, true) -> 403 to JSONObject(error("invite_reserved"))
            else -> {
                invite.guest = guest
                invite.status = "claimed"
                200 to inviteJson(invite)
            }
        }
    }

    private fun inviteStep(account: Account, id: String, step: String?, json: JSONObject): Pair<Int, JSONObject> {
        val invite = invites.firstOrNull { it.id == id && (it.host === account || it.guest === account) }
            ?: return 404 to JSONObject(error("invite_not_found"))
        expire(invite)
        val asHost = invite.host === account
        fun move(allowed: Boolean, from: Set<String>, to: String): Pair<Int, JSONObject> = when {
            !allowed -> 403 to JSONObject(error("forbidden"))
            invite.status !in from -> 409 to JSONObject(error("invalid_state"))
            else -> 200 to inviteJson(invite.also { it.status = to })
        }
        return when (step) {
            null -> 200 to inviteJson(invite)
            "accept" -> move(!asHost, setOf("claimed"), "guest_accepted")
            "refuse" -> move(asHost, setOf("claimed", "guest_accepted"), "refused")
            "stop" -> move(asHost, setOf("pending", "claimed", "guest_accepted", "approved", "active"), "stopped")
            "approve" -> {
                val asked = json.optJSONObject("permissions")
                when {
                    !asHost -> 403 to JSONObject(error("forbidden"))
                    asked == null || !narrower(invite.permissions, asked) -> 400 to JSONObject(error("permissions_widened"))
                    invite.status != "guest_accepted" -> 409 to JSONObject(error("invalid_state"))
                    else -> {
                        if (asked.toString() != invite.permissions.toString()) invite.permissionVersion += 1
                        invite.permissions = asked
                        invite.status = "approved"
                        200 to inviteJson(invite)
                    }
                }
            }
            "activate" -> when {
                asHost -> 403 to JSONObject(error("forbidden"))
                invite.status in setOf("stopped", "refused", "expired") -> 410 to JSONObject(error("invite_closed"))
                invite.status !in setOf("approved", "active") -> 409 to JSONObject(error("invalid_state"))
                else -> {
                    invite.status = "active"
                    if (invite.activatedAt == 0L) invite.activatedAt = System.currentTimeMillis()
                    200 to JSONObject()
                        .put("invite_id", invite.id)
                        .put("participant_id", "participant-${invite.id}")
                        .put("device_id", invite.pc.id)
                        .put("relay_url", pcJson(invite.pc).getString("relay_url"))
                        .put("client_ticket", "ticket-${invite.pc.id}-${token(18)}")
                        .put("activation_grant", token(24))
                        .put("expires_at", System.currentTimeMillis() / 1000 + 300)
                }
            }
            else -> 404 to JSONObject(error("not_found"))
        }
    }

    // The code of a pending invite lasts FRIEND_CODE_TTL_MS; an access lasts its duration from activation.
    private fun expire(invite: Invite) {
        val now = System.currentTimeMillis()
        if (invite.status == "pending" && now >= invite.createdAt + FRIEND_CODE_TTL_MS) invite.status = "expired"
        if (invite.status == "active" && now >= invite.activatedAt + invite.durationSecs * 1000L) invite.status = "expired"
    }

    // Only rights already granted may stay: booleans can only go from true to false, targets only shrink.
    private fun narrower(before: JSONObject, after: JSONObject): Boolean {
        val flags = listOf("video", "audio", "gamepad", "keyboard", "mouse")
        val targets = before.optJSONArray("allowed_targets") ?: JSONArray()
        val kept = after.optJSONArray("allowed_targets") ?: JSONArray()
        return flags.all { !after.optBoolean(it) || before.optBoolean(it) } &&
            after.optInt("max_participants", 1) in 1..before.optInt("max_participants", 1) &&
            kept.length() > 0 && (0 until kept.length()).all { i -> (0 until targets.length()).any { targets.optString(it) == kept.optString(i) } }
    }

    private fun inviteJson(invite: Invite): JSONObject {
        expire(invite)
        val json = JSONObject()
            .put("id", invite.id)
            .put("device_id", invite.pc.id)
            .put("device_name", invite.pc.name)
            .put("host_display_name", invite.host.email.substringBefore('@'))
            .put("mode", "coop")
            .put("status", invite.status)
            .put("permission_version", invite.permissionVersion)
            .put("permissions", invite.permissions)
            .put("duration_secs", invite.durationSecs)
            .put("expires_at", java.time.Instant.ofEpochMilli(invite.createdAt + FRIEND_CODE_TTL_MS).toString())
        invite.guest?.let { json.put("guest_display_name", it.email.substringBefore('@')) }
        if (invite.activatedAt != 0L) {
            json.put("scheduled_end_at", java.time.Instant.ofEpochMilli(invite.activatedAt + invite.durationSecs * 1000L).toString())
        }
        return json
    }

    // 8 characters of the Friends/pairing alphabet (no I, L, O, U), unused so far.
    private fun code(): String {
        while (true) {
            val code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
            if (code !in waitingPairings && code !in usedPairingCodes && invites.none { it.code == code }) return code
        }
    }

    // ----- Lume Pro, diagnostics upload and the Lab's service probe (LabPro) -----
    //   POST /v1/pro/step-up                 {"password"|"totp_code"|"recovery_code"} -> {"token","expires_at"}; wrong -> 401
    //   GET  /v1/pro/fleet?q=&client_id=&cursor=&limit=   -> {"clients","devices","next_cursor","total_devices",...}
    //   POST /v1/pro/clients {name,contact_name,contact_email,notes} -> the client; PUT|DELETE /v1/pro/clients/{id}
    //   POST /v1/pro/clients/{id}/restore {name,contact_name,contact_email,notes} of the deleted client -> {"state"}:
    //        "restored" (with its machines still without a client), "client_conflict" (an active client has the name)
    //        or "target_changed" (no such deleted client as sent)
    //   PUT  /v1/pro/devices/{id} {client_id,kind,hypervisor,notes}; PUT /v1/pro/devices/{id}/wake {site,mac?,clear_mac,bridge}
    //   POST /v1/pro/devices/{id}/wake -> {"request_id","bridge_device_id","delivered"}
    //   POST /v1/pro/devices/{id}/clipboard/revoke | /v1/pro/clipboard/revoke -> {"targeted","reached"}
    //   POST /v1/pro/totp/enroll -> {"secret","otpauth_uri"}; POST /v1/pro/totp/confirm {"code"}; POST /v1/pro/totp/recovery-codes
    //        -> {"recovery_codes"}; DELETE /v1/pro/totp
    //   POST /v1/diagnostics/upload {kind,content_type,blob_b64} -> {"id"}; GET /healthz -> {"ok":true}
    // Pro routes need the bearer of a Pro account and, except step-up, the sas cookie lume_pro_step_up (else 428).
    // TOTP codes are checked for real (RFC 6238, HMAC-SHA1, 30 s, 6 digits, one step of drift).
    private class ProClientState(val id: String, var name: String, var contactName: String?, var contactEmail: String?, var notes: String?)
    private class ProMachine(var clientId: String? = null, var kind: String = "", var hypervisor: String? = null, var notes: String? = null,
        var wolSite: String? = null, var wolMac: String? = null, var wolBridge: Boolean = false, var clipboardAllowed: Boolean = true)
    private class ProState {
        val clients = mutableListOf<ProClientState>()
        val machines = mutableMapOf<String, ProMachine>()
        val deletedClients = mutableMapOf<String, Pair<ProClientState, List<String>>>()
        var totpSecret: String? = null
        var totpPending: String? = null
        var recoveryCodes = mutableListOf<String>()
        val grants = mutableMapOf<String, Long>()
        val wakeRequests = mutableListOf<String>()
    }
    private val pro = mutableMapOf<String, ProState>()
    private val uploads = mutableListOf<JSONObject>()

    /** Makes the account a Pro account (capability "pro"); a TOTP secret (base32) makes TOTP enrolled. */
    @Synchronized
    fun seedPro(email: String, totpSecret: String? = null) {
        val state = pro.getOrPut(account(email).email.lowercase()) { ProState() }
        state.totpSecret = totpSecret
    }

    /** Adds a Pro client; returns its id. */
    @Synchronized
    fun seedProClient(email: String, name: String): String {
        val client = ProClientState("client-${nextId++}", name, null, null, null)
        proState(account(email))!!.clients += client
        return client.id
    }

    /** Classifies a seeded PC of a Pro account ("pc" or "vm"), in a client, with a wake site, MAC and bridge flag. */
    @Synchronized
    fun seedProMachine(email: String, pcId: String, clientId: String? = null, kind: String = "pc", wolSite: String? = null,
        wolMac: String? = null, wolBridge: Boolean = false) {
        proState(account(email))!!.machines[pcId] = ProMachine(clientId, kind, null, null, wolSite, wolMac, wolBridge)
    }

    /** The current TOTP code of a secret, as an authenticator app shows it (for tests). */
    fun totpCode(secretBase32: String, timeMillis: Long = System.currentTimeMillis()): String =
        hotp(base32(secretBase32), timeMillis / 30_000L)

    /** The decoded diagnostic uploads received so far: {"id","kind","blob"}. */
    @Synchronized
    fun diagnosticUploads(): List<JSONObject> = uploads.map { JSONObject(it.toString()) }

    /** The wake requests the Pro fleet accepted, as device ids. */
    @Synchronized
    fun proWakeRequests(email: String): List<String> = proState(account(email))?.wakeRequests?.toList().orEmpty()

    private fun proState(account: Account): ProState? = pro[account.email.lowercase()]

    private fun proCapabilities(account: Account): Map<String, Boolean> {
        val state = proState(account) ?: return emptyMap()
        return mapOf(
            "pro" to true, "pro_step_up_required" to true, "pro_totp_available" to true,
            "pro_totp_enrolled" to (state.totpSecret != null), "pro_clipboard_revoke_available" to true, "wol_available" to true,
        )
    }

    private fun labPro(exchange: HttpExchange, method: String, path: String, body: String): Boolean {
        when {
            path == "/healthz" -> reply(exchange, 200, JSONObject().put("ok", true).toString())
            path == "/v1/diagnostics/upload" -> diagnosticUpload(exchange, method, body)
            path.startsWith("/v1/pro/") -> proRoute(exchange, method, path, body)
            else -> return false
        }
        return true
    }

    private fun diagnosticUpload(exchange: HttpExchange, method: String, body: String) {
        if (method != "POST") return reply(exchange, 405, error("method_not_allowed"))
        if (exchange.requestHeaders.getFirst("Authorization") != null && bearerSession(exchange) == null) {
            return reply(exchange, 401, error("unauthorized"))
        }
        val json = runCatching { JSONObject(body) }.getOrNull()
        val blob = json?.optString("blob_b64")?.let { runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrNull() }
        if (json == null || blob.isNullOrEmpty() || json.optString("kind").isEmpty()) return reply(exchange, 400, error("invalid_request"))
        val id = "diag-${nextId++}"
        uploads += JSONObject().put("id", id).put("kind", json.optString("kind")).put("blob", blob)
            .put("account", bearerSession(exchange)?.account?.email ?: JSONObject.NULL)
        reply(exchange, 200, JSONObject().put("id", id).toString())
    }

    private fun proRoute(exchange: HttpExchange, method: String, path: String, body: String) {
        val account = bearerSession(exchange)?.account ?: return reply(exchange, 401, error("unauthorized"))
        val state = proState(account) ?: return reply(exchange, 403, error("pro_required"))
        val now = System.currentTimeMillis() / 1000
        state.grants.entries.removeAll { it.value <= now }
        val json = runCatching { if (body.isBlank()) JSONObject() else JSONObject(body) }.getOrNull()
            ?: return reply(exchange, 400, error("invalid_request"))
        if (path == "/v1/pro/step-up") {
            if (method != "POST") return reply(exchange, 405, error("method_not_allowed"))
            val accepted = when {
                json.has("password") -> json.optString("password") == account.password
                json.has("totp_code") -> state.totpSecret?.let { totpValid(it, json.optString("totp_code"), System.currentTimeMillis()) } == true
                json.has("recovery_code") -> state.recoveryCodes.remove(json.optString("recovery_code").trim())
                else -> false
            }
            if (!accepted) return reply(exchange, 401, error("step_up_refused"))
            val token = token(24)
            state.grants[token] = now + 600
            return reply(exchange, 200, JSONObject().put("token", token).put("expires_at", now + 600).toString())
        }
        val sas = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map(String::trim)
            .firstOrNull { it.startsWith("lume_pro_step_up=") }?.removePrefix("lume_pro_step_up=")
        if (sas == null || sas !in state.grants) return reply(exchange, 428, error("step_up_required"))
        val parts = path.removePrefix("/v1/pro/").split('/')
        fun machine(id: String): Pair<Pc, ProMachine>? =
            account.pcs.firstOrNull { it.id == id }?.let { it to state.machines.getOrPut(id) { ProMachine() } }
        when {
            parts == listOf("fleet") && method == "GET" -> reply(exchange, 200, proFleet(account, state, exchange.requestURI.rawQuery).toString())
            parts == listOf("clients") && method == "POST" -> {
                val name = json.optString("name").trim()
                if (name.isEmpty() || state.clients.any { it.name.equals(name, ignoreCase = true) }) return reply(exchange, 409, error("client_name"))
                val client = ProClientState("client-${nextId++}", name, json.text("contact_name"), json.text("contact_email"), json.text("notes"))
                state.clients += client
                reply(exchange, 201, clientJson(client).toString())
            }
            parts.size == 2 && parts[0] == "clients" -> {
                val client = state.clients.firstOrNull { it.id == parts[1] } ?: return reply(exchange, 404, error("not_found"))
                when (method) {
                    "PUT" -> {
                        val name = json.optString("name").trim()
                        if (name.isEmpty()) return reply(exchange, 400, error("invalid_request"))
                        client.name = name; client.contactName = json.text("contact_name")
                        client.contactEmail = json.text("contact_email"); client.notes = json.text("notes")
                        reply(exchange, 200, clientJson(client).toString())
                    }
                    "DELETE" -> {
                        state.clients.remove(client)
                        val machineIds = state.machines.filterValues { it.clientId == client.id }.keys.toList()
                        state.deletedClients[client.id] = client to machineIds
                        machineIds.forEach { state.machines.getValue(it).clientId = null }
                        reply(exchange, 200, "{}")
                    }
                    else -> reply(exchange, 405, error("method_not_allowed"))
                }
            }
            parts.size == 3 && parts[0] == "clients" && parts[2] == "restore" && method == "POST" -> {
                fun answer(restore: String) = reply(exchange, 200, JSONObject().put("state", restore).toString())
                val (client, machineIds) = state.deletedClients[parts[1]]?.takeIf { (c) ->
                    listOf(c.name, c.contactName, c.contactEmail, c.notes) ==
                        listOf(json.text("name"), json.text("contact_name"), json.text("contact_email"), json.text("notes"))
                } ?: return answer("target_changed")
                if (state.clients.any { it.name.equals(client.name, ignoreCase = true) }) return answer("client_conflict")
                state.deletedClients.remove(client.id)
                state.clients += client
                machineIds.mapNotNull { state.machines[it] }.filter { it.clientId == null }.forEach { it.clientId = client.id }
                answer("restored")
            }
            parts.size == 2 && parts[0] == "devices" && method == "PUT" -> {
                val (_, m) = machine(parts[1]) ?: return reply(exchange, 404, error("not_found"))
                val kind = json.optString("kind")
                val clientId = json.text("client_id")
                if (kind !in setOf("pc", "vm") || (clientId != null && state.clients.none { it.id == clientId })) {
                    return reply(exchange, 400, error("invalid_request"))
                }
                m.kind = kind; m.clientId = clientId; m.hypervisor = json.text("hypervisor"); m.notes = json.text("notes")
                reply(exchange, 200, "{}")
            }
            parts.size == 3 && parts[0] == "devices" && parts[2] == "wake" && method == "PUT" -> {
                val (_, m) = machine(parts[1]) ?: return reply(exchange, 404, error("not_found"))
                val site = json.optString("site").trim()
                val mac = json.text("mac")
                if (site.isEmpty() || (mac != null && !mac.matches(Regex("(?i)[0-9a-f]{2}([:-][0-9a-f]{2}){5}")))) {
                    return reply(exchange, 400, error("invalid_request"))
                }
                m.wolSite = site; m.wolBridge = json.optBoolean("bridge")
                if (json.optBoolean("clear_mac")) m.wolMac = null else if (mac != null) m.wolMac = mac
                reply(exchange, 200, "{}")
            }
            parts.size == 3 && parts[0] == "devices" && parts[2] == "wake" && method == "POST" -> {
                val (pc, m) = machine(parts[1]) ?: return reply(exchange, 404, error("not_found"))
                val bridge = wakeBridge(account, state, pc, m) ?: return reply(exchange, 409, error("wake_unavailable"))
                state.wakeRequests += pc.id
                reply(exchange, 202, JSONObject().put("request_id", "wake-${nextId++}").put("bridge_device_id", bridge.id)
                    .put("delivered", true).toString())
            }
            parts.size == 4 && parts[0] == "devices" && parts[2] == "clipboard" && parts[3] == "revoke" && method == "POST" -> {
                val (pc, m) = machine(parts[1]) ?: return reply(exchange, 404, error("not_found"))
                m.clipboardAllowed = false
                reply(exchange, 200, JSONObject().put("targeted", 1).put("reached", if (pc.online) 1 else 0).toString())
            }
            parts == listOf("clipboard", "revoke") && method == "POST" -> {
                account.pcs.forEach { machine(it.id)!!.second.clipboardAllowed = false }
                reply(exchange, 200, JSONObject().put("targeted", account.pcs.size).put("reached", account.pcs.count { it.online }).toString())
            }
            parts == listOf("totp", "enroll") && method == "POST" -> {
                val secret = base32Encode(ByteArray(20).also(random::nextBytes))
                state.totpPending = secret
                reply(exchange, 200, JSONObject().put("secret", secret)
                    .put("otpauth_uri", "otpauth://totp/Lume:${account.email}?secret=$secret&issuer=Lume").toString())
            }
            parts == listOf("totp", "confirm") && method == "POST" -> {
                val pending = state.totpPending ?: return reply(exchange, 409, error("no_enrollment"))
                if (!totpValid(pending, json.optString("code"), System.currentTimeMillis())) return reply(exchange, 400, error("invalid_code"))
                state.totpSecret = pending; state.totpPending = null
                reply(exchange, 200, "{}")
            }
            parts == listOf("totp", "recovery-codes") && method == "POST" -> {
                if (state.totpSecret == null) return reply(exchange, 409, error("totp_not_enrolled"))
                state.recoveryCodes = MutableList(8) { token(6).uppercase().take(8) }
                reply(exchange, 200, JSONObject().put("recovery_codes", JSONArray(state.recoveryCodes)).toString())
            }
            parts == listOf("totp") && method == "DELETE" -> {
                state.totpSecret = null; state.totpPending = null; state.recoveryCodes.clear()
                reply(exchange, 200, "{}")
            }
            else -> reply(exchange, 404, error("not_found"))
        }
    }

    // An offline machine with a stored MAC wakes through an online machine of the same site that relays Wake.
    private fun wakeBridge(account: Account, state: ProState, pc: Pc, m: ProMachine): Pc? =
        if (pc.online || m.wolMac == null || m.wolSite == null) null
        else account.pcs.firstOrNull { other ->
            val o = state.machines[other.id]
            other.id != pc.id && other.online && o != null && o.wolBridge && o.wolSite == m.wolSite
        }

    private fun proFleet(account: Account, state: ProState, rawQuery: String?): JSONObject {
        val query = rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val q = query["q"].orEmpty().trim()
        val clientId = query["client_id"]
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 200
        val offset = query["cursor"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val matching = account.pcs.filter { pc ->
            val m = state.machines.getOrPut(pc.id) { ProMachine() }
            (clientId == null || m.clientId == clientId) && (q.isEmpty() || pc.name.contains(q, ignoreCase = true))
        }
        val page = matching.drop(offset).take(limit)
        val devices = page.map { pc ->
            val m = state.machines.getValue(pc.id)
            JSONObject().put("id", pc.id).put("name", pc.name)
                .put("relay_url", if ("://" in pc.address) pc.address else "http://${pc.address}")
                .put("online", pc.online).put("client_id", m.clientId ?: JSONObject.NULL).put("kind", m.kind)
                .put("hypervisor", m.hypervisor ?: JSONObject.NULL).put("notes", m.notes ?: JSONObject.NULL)
                .put("wol_site", m.wolSite ?: JSONObject.NULL).put("wol_configured", m.wolMac != null)
                .put("wol_bridge", m.wolBridge).put("wol_bridge_ready", m.wolBridge && pc.online)
                .put("wake_available", wakeBridge(account, state, pc, m) != null)
        }
        val clients = state.clients.filter { clientId == null || it.id == clientId }.map(::clientJson)
        return JSONObject().put("clients", JSONArray(clients)).put("devices", JSONArray(devices))
            .put("next_cursor", if (offset + limit < matching.size) (offset + limit).toString() else JSONObject.NULL)
            .put("total_devices", matching.size).put("online_devices", matching.count { it.online })
            .put("vm_devices", matching.count { state.machines[it.id]?.kind == "vm" })
    }

    private fun clientJson(client: ProClientState) = JSONObject().put("id", client.id).put("name", client.name)
        .put("contact_name", client.contactName ?: JSONObject.NULL).put("contact_email", client.contactEmail ?: JSONObject.NULL)
        .put("notes", client.notes ?: JSONObject.NULL)

    private fun JSONObject.text(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).trim().takeIf(String::isNotEmpty) else null

    private fun totpValid(secretBase32: String, code: String, timeMillis: Long): Boolean {
        val key = base32(secretBase32)
        val step = timeMillis / 30_000L
        return code.length == 6 && (-1L..1L).any { hotp(key, step + it) == code }
    }

    private fun hotp(key: ByteArray, counter: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array())
        val offset = hash.last().toInt() and 0x0f
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or (hash[offset + 3].toInt() and 0xff)
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    private fun base32(text: String): ByteArray {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0; var bits = 0
        val out = java.io.ByteArrayOutputStream()
        for (c in text.uppercase().filter { it != '=' && !it.isWhitespace() }) {
            buffer = (buffer shl 5) or alphabet.indexOf(c).also { require(it >= 0) { "base32" } }
            bits += 5
            if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xff) }
        }
        return out.toByteArray()
    }

    private fun base32Encode(bytes: ByteArray): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val out = StringBuilder(); var buffer = 0; var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff); bits += 8
            while (bits >= 5) { bits -= 5; out.append(alphabet[(buffer shr bits) and 31]) }
        }
        if (bits > 0) out.append(alphabet[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    private fun login(exchange: HttpExchange, body: String) {
        val json = runCatching { JSONObject(body) }.getOrNull()
        val email = json?.optString("email")?.trim().orEmpty()
        val password = json?.optString("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) return reply(exchange, 400, error("invalid_request"))
        val account = accounts[email.lowercase()]
        if (account == null || account.password != password) return reply(exchange, 401, error("invalid_credentials"))
        val session = Session(account, accessToken(account), token(32))
        sessions += session
        reply(exchange, 200, JSONObject().put("jwt", session.access).toString(), refreshCookie(session))
    }

    private fun refresh(exchange: HttpExchange) {
        val session = cookieSession(exchange) ?: return reply(exchange, 401, error("invalid_refresh"))
        session.access = accessToken(session.account)
        session.refresh = token(32)
        reply(exchange, 200, JSONObject().put("jwt", session.access).toString(), refreshCookie(session))
    }

    private fun logout(exchange: HttpExchange) {
        val ended = listOfNotNull(bearerSession(exchange), cookieSession(exchange))
        if (ended.isEmpty()) return reply(exchange, 401, error("unauthorized"))
        sessions.removeAll(ended)
        reply(exchange, 200, "{}", listOf("streamlink_rt=; Path=/v1/auth; Max-Age=0"))
    }

    private fun bearerSession(exchange: HttpExchange): Session? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return sessions.firstOrNull { token != null && it.access.isNotEmpty() && it.access == token }
    }

    private fun cookieSession(exchange: HttpExchange): Session? {
        val value = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map(String::trim)
            .firstOrNull { it.startsWith("streamlink_rt=") }
            ?.removePrefix("streamlink_rt=")
        return sessions.firstOrNull { value != null && it.refresh == value }
    }

    private fun refreshCookie(session: Session) =
        listOf("streamlink_rt=${session.refresh}; Path=/v1/auth; HttpOnly; SameSite=Strict; Max-Age=2592000")

    // JWT-shaped (header.payload.HMAC-SHA256). Only the tokens kept in sessions count: "exp" is informative, and
    // expireAccessTokens() is how a test ends them.
    private fun accessToken(account: Account): String {
        val now = System.currentTimeMillis() / 1000
        val header = base64(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray())
        val payload = base64(
            JSONObject().put("sub", account.email).put("iat", now).put("exp", now + 900).put("jti", token(9))
                .toString().toByteArray(),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return "$header.$payload.${base64(mac.doFinal("$header.$payload".toByteArray()))}"
    }

    // The TURN REST convention: a credential that expires, derived from the username with the service's key.
    private fun turnServer(account: Account): JSONObject {
        val username = "${System.currentTimeMillis() / 1000 + 86_400}:${account.email}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(signingKey, "HmacSHA1")) }
        return JSONObject().put("urls", JSONArray().put("turn:127.0.0.1:3478?transport=udp")).put("username", username)
            .put("credential", Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())))
    }

    /** Rename, revoke and wake of one PC (or wake beacon, for rename and revoke). False when the path is none of theirs. */
    private fun devices(exchange: HttpExchange, method: String, path: String, body: String): Boolean {
        val parts = path.removePrefix("/v1/").split('/')
        if (parts[0] != "devices" || parts.size !in 2..3 || (parts.size == 3 && parts[2] !in setOf("revoke", "wake"))) return false
        val account = bearerSession(exchange)?.account ?: return true.also { reply(exchange, 401, error("unauthorized")) }
        if (method != (if (parts.size == 2) "PUT" else "POST")) return true.also { reply(exchange, 405, error("method_not_allowed")) }
        val pc = account.pcs.firstOrNull { it.id == parts[1] }
        val beacon = account.beacons.firstOrNull { it.id == parts[1] }
        if (pc == null && (beacon == null || parts.getOrNull(2) == "wake")) return true.also { reply(exchange, 404, error("device_not_found")) }
        when (parts.getOrNull(2)) {
            null -> {
                val name = runCatching { JSONObject(body).optString("name").trim() }.getOrDefault("")
                if (name.isEmpty() || name.length > 64 || name.any(Char::isISOControl)) return true.also { reply(exchange, 400, error("invalid_name")) }
                pc?.name = name
                beacon?.name = name
                reply(exchange, 200, JSONObject().put("id", parts[1]).put("name", name).toString())
            }
            "revoke" -> {
                account.pcs.remove(pc)
                account.beacons.remove(beacon)
                reply(exchange, 200, "{}")
            }
            else -> {
                if (pc!!.wakeMac == null) return true.also { reply(exchange, 409, error("wake_unavailable")) }
                val delivered = account.beacons.any { it.online }
                if (!pc.online) pc.wokenAt = minOf(pc.wokenAt, System.currentTimeMillis() + wakeDelayMs)
                val answer = JSONObject().put("request_id", "wake-${nextId++}").put("delivered", delivered)
                if (!delivered) answer.put("local_mac", pc.wakeMac)
                reply(exchange, 202, answer.toString())
            }
        }
        return true
    }

    private fun pcJson(pc: Pc, account: Account? = null) = JSONObject()
        .put("id", pc.id)
        .put("name", pc.name)
        .put("relay_url", if ("://" in pc.address) pc.address else "http://${pc.address}")
        .put("relay_token", pc.relayToken)
        .put("online", pc.online)
        .put("device_kind", "helio")
        .put("wake_status", when {
            pc.wakeMac == null -> "unavailable"
            account?.beacons?.any { it.online } == true -> "available"
            else -> "bridge_required"
        })
        .put("wake_available", pc.wakeMac != null && account?.beacons?.any { it.online } == true)
        .put("wake_local_available", pc.wakeMac != null)

    private fun beaconJson(beacon: Beacon) =
        JSONObject().put("id", beacon.id).put("name", beacon.name).put("online", beacon.online)

    private fun token(bytes: Int) = base64(ByteArray(bytes).also(random::nextBytes))

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun error(code: String) = JSONObject().put("error", code).toString()

    private fun reply(exchange: HttpExchange, status: Int, body: String, cookies: List<String> = emptyList()) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        const val FRIEND_CODE_TTL_MS = 15 * 60_000L

        /** The start command: seeds what the arguments name, prints the base URL and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).filter { it.size == 2 }.map { it[0] to it[1] }
            val standIn = CloudStandIn(options.lastOrNull { it.first == "--port" }?.second?.toInt() ?: 0)
            for ((option, value) in options) {
                when (option) {
                    "--account" -> standIn.seedAccount(value.substringBefore(':'), value.substringAfter(':'))
                    "--pc" -> value.split(',', limit = 3).let { standIn.seedPc(it[0], it[1], it[2]) }
                    "--beacon" -> value.split(',', limit = 2).let { standIn.seedWakeBeacon(it[0], it[1]) }
                    "--pairing" -> value.split(',', limit = 2).let { println("Pairing code for ${it[0]}: ${standIn.seedPairingCode(it[0], it[1])}") }
                    "--port" -> Unit
                    else -> throw IllegalArgumentException("unknown option $option")
                }
            }
            val base = standIn.start()
            println("Cloud stand-in on $base (start the app with -Dlume.api.base=$base)")
            Runtime.getRuntime().addShutdownHook(Thread(standIn::stop))
            CountDownLatch(1).await()
        }
    }
}
