// Stand-in for the Lume cloud account API (the routes CloudClient calls under $apiBase/v1/...): an in-process
// HTTP server on 127.0.0.1 that keeps accounts, sessions, PCs and wake beacons in memory and answers from them.
//
// In tests:   val base = CloudStandIn().apply { seedAccount(mail, pwd); seedPc(mail, "Bureau", "127.0.0.1:9876") }.start()
//             System.setProperty("lume.api.base", base)   // the app's one setting (CloudClient.apiBase)
// As a command (class path = target/classes + kotlin-stdlib + android-all for org.json):
//   java cloud.miridex.lume.standin.CloudStandIn [--port N] --account mail:password [--pc mail,name,host:port]
//        [--beacon mail,name]   then start the app with -Dlume.api.base=<the printed URL>.
//
// Routes. Named in the app: POST /v1/auth/login. The others are not named by any line of the app; they follow the
// /v1/ style of shared/notes/network.md §1.4:
//   POST /v1/auth/login              {"email","password"} -> 200 {"jwt"} + Set-Cookie streamlink_rt; wrong -> 401
//   POST /v1/auth/refresh            Cookie streamlink_rt -> 200 {"jwt"} + rotated cookie (the old one dies); else 401
//   POST /v1/auth/logout             Bearer and/or cookie -> 200 {}, the session is gone; nothing valid -> 401
//   GET  /v1/account/capabilities    Bearer -> the account's capability flags (wire names, e.g. "wol_available")
//   GET  /v1/devices                 Bearer -> [{id,name,relay_url,relay_token,online,device_kind,wake_status}]
//   GET  /v1/wake-beacons            Bearer -> [{id,name,online}]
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
    private class Pc(val id: String, val name: String, val address: String, val online: Boolean, val relayToken: String)
    private class Beacon(val id: String, val name: String, val online: Boolean)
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
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The e-mail is matched without regard to case; the password exactly. */
    @Synchronized
    fun seedAccount(email: String, password: String, capabilities: Map<String, Boolean> = emptyMap()) {
        accounts[email.trim().lowercase()] = Account(email.trim(), password, capabilities)
    }

    /** Adds a PC to the account; its relay_url points at the agent's address (e.g. "127.0.0.1:9876"). Returns its id. */
    @Synchronized
    fun seedPc(email: String, name: String, address: String, online: Boolean = true): String {
        val pc = Pc("pc-${nextId++}", name, address, online, token(18))
        account(email).pcs += pc
        return pc.id
    }

    @Synchronized
    fun seedWakeBeacon(email: String, name: String, online: Boolean = true): String {
        val beacon = Beacon("beacon-${nextId++}", name, online)
        account(email).beacons += beacon
        return beacon.id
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
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        synchronized(this) {
            when (val path = exchange.requestURI.path.trimEnd('/')) {
                "/v1/auth/login" -> if (method != "POST") reply(exchange, 405, error("method_not_allowed")) else login(exchange, body)
                "/v1/auth/refresh" -> if (method != "POST") reply(exchange, 405, error("method_not_allowed")) else refresh(exchange)
                "/v1/auth/logout" -> if (method != "POST") reply(exchange, 405, error("method_not_allowed")) else logout(exchange)
                "/v1/account/capabilities", "/v1/devices", "/v1/wake-beacons" -> {
                    val account = bearerSession(exchange)?.account
                    when {
                        method != "GET" -> reply(exchange, 405, error("method_not_allowed"))
                        account == null -> reply(exchange, 401, error("unauthorized"))
                        path == "/v1/account/capabilities" -> reply(exchange, 200, JSONObject(account.capabilities).toString())
                        path == "/v1/devices" -> reply(exchange, 200, JSONArray(account.pcs.map(::pcJson)).toString())
                        else -> reply(exchange, 200, JSONArray(account.beacons.map(::beaconJson)).toString())
                    }
                }
                else -> reply(exchange, 404, error("not_found"))
            }
        }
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

    private fun pcJson(pc: Pc) = JSONObject()
        .put("id", pc.id)
        .put("name", pc.name)
        .put("relay_url", if ("://" in pc.address) pc.address else "http://${pc.address}")
        .put("relay_token", pc.relayToken)
        .put("online", pc.online)
        .put("device_kind", "helio")
        .put("wake_status", "unavailable")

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
