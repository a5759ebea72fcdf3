package cloud.miridex.lume

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing keys become empty strings through optString. An empty device_kind is turned into null,
 * which fromWire maps to HELIO.
 */
internal fun parseCloudPairingRegistration(json: JSONObject): CloudPairingRegistration = CloudPairingRegistration(
    deviceId = json.optString("device_id"),
    relayUrl = json.optString("relay_url"),
    deviceKind = CloudDeviceKind.fromWire(json.optString("device_kind").takeIf { it.isNotEmpty() }),
)

/**
 * Throws JSONException if raw is not a JSON array or any entry is not an object. A missing
 * "online" value reads as false.
 */
internal fun parseWakeBeaconInventory(raw: String): WakeBeaconInventory {
    val array = JSONArray(raw)
    val beacons = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(WakeBeacon(
                id = item.optString("id"),
                name = item.optString("name"),
                online = item.optBoolean("online"),
            ))
        }
    }
    return WakeBeaconInventory.available(beacons)
}

/**
 * The order matters. A cached inventory hides every live flag, so stale data never shows as
 * online. Any wake flag outranks wakeStatus.
 */
internal fun wakeStatusLabel(device: CloudDevice): String = when {
    device.inventoryCached -> "Non actualisé"
    device.online -> "En ligne"
    device.wakeAvailable || device.wakeLocalAvailable -> "Réveiller"
    device.wakeStatus == "bridge_required" -> "Bridge absent"
    device.wakeStatus == "enable_required" -> "Réveil à activer"
    device.wakeStatus == "setup_required" -> "Vérification du réveil"
    else -> "Hors ligne"
}

internal fun wakeUnavailableReason(status: String): String = when (status) {
    "setup_required" -> "Helio doit encore vérifier la carte réseau"
    "enable_required" -> "active d'abord Réveil à distance dans Helio"
    "bridge_required" -> "aucun autre Helio allumé sur le même réseau"
    "unsupported" -> "la carte réseau n'est pas compatible ou pas prouvée"
    else -> "le réveil à distance n'est pas disponible"
}

/**
 * The inventory is a top-level JSON array. Entries without an id are skipped, and a JSON null
 * reads as an absent value. A live inventory is never marked cached.
 */
internal fun parseCloudDevices(raw: String): List<CloudDevice> {
    val array = JSONArray(raw)
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val id = item.textOrNull("id")?.takeIf(String::isNotBlank) ?: continue
            add(CloudDevice(
                id = id,
                name = item.textOrNull("name").orEmpty(),
                relayUrl = item.textOrNull("relay_url").orEmpty(),
                relayToken = item.textOrNull("relay_token")?.takeIf(String::isNotEmpty),
                online = item.optBoolean("online"),
                wakeFeatureAdvertised = item.optBoolean("wake_feature_advertised"),
                wakeConfigured = item.optBoolean("wake_configured"),
                wakeAvailable = item.optBoolean("wake_available"),
                wakeLocalAvailable = item.optBoolean("wake_local_available"),
                wakeStatus = item.textOrNull("wake_status") ?: "unavailable",
                deviceKind = CloudDeviceKind.fromWire(item.textOrNull("device_kind")),
            ))
        }
    }
}

// optString turns a JSON null into the text "null"; this reads it as absent instead.
private fun JSONObject.textOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/** The one setting that points the app at another account service, such as a stand-in on this machine. */
internal const val API_BASE_PROPERTY = "lume.api.base"

/**
 * The one setting that points the app at a service on this machine (lume.api.base), or null. The
 * account API, relay targets, the update manifest, the diagnostic upload, the Lab's probes and
 * wake-on-LAN follow it.
 */
internal fun apiBaseSetting(): String? =
    System.getProperty(API_BASE_PROPERTY)?.trim()?.trimEnd('/')?.takeIf(String::isNotEmpty)

// Session keys in the "lume" preferences. Plain storage, as BuildConfig.LUME_ANDROID_SECURE_SESSION_STORAGE is off.
private const val KEY_EMAIL = "cloud_email"
private const val KEY_JWT = "cloud_jwt"
private const val KEY_REFRESH_COOKIE = "cloud_refresh_cookie"
private const val KEY_LAST_DEVICE = "cloud_last_device_id"

/**
 * The account client. The session (access token, refresh cookie and e-mail) is kept in the "lume"
 * preferences, so a restart stays signed in; sessionStateLock guards the three together.
 */
class CloudClient(context: Context) {
    internal val applicationContext: Context = context.applicationContext
    private val prefs: SharedPreferences =
        applicationContext.getSharedPreferences("lume", Context.MODE_PRIVATE)

    /**
     * Every route starts here, with no trailing slash. The JVM property lume.api.base wins when set;
     * otherwise the base derives from LumeConfig's API domain.
     */
    internal val apiBase: String = apiBaseSetting() ?: "https://${LumeConfig.API_BASE_DOMAIN}"

    // Read once: the Labo toggle and the env flag take effect at the next start.
    private val refreshEnabled: Boolean = prefs.getBoolean("session_refresh", false) ||
        directEnvFlagEnabled(System.getenv(ANDROID_SESSION_REFRESH_FLAG))

    internal val sessionStateLock = Any()
    private val refreshMutex = Mutex()

    @Volatile
    internal var jwt: String? = prefs.getString(KEY_JWT, null)
        private set

    @Volatile
    private var refreshCookie: String? = prefs.getString(KEY_REFRESH_COOKIE, null)

    /** Empty while signed out. */
    @Volatile
    var email: String = prefs.getString(KEY_EMAIL, null).orEmpty()
        private set

    val isLoggedIn: Boolean
        get() = !jwt.isNullOrEmpty()

    /** Callers use both forms; the JVM name keeps this one apart from the property's getter. */
    @JvmName("isLoggedInNow")
    fun isLoggedIn(): Boolean = isLoggedIn

    var lastDeviceId: String?
        get() = prefs.getString(KEY_LAST_DEVICE, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_LAST_DEVICE) else putString(KEY_LAST_DEVICE, value)
            }.apply()
        }

    internal class RawResponse(val status: Int, val text: String, val setCookieValues: List<String>)

    /**
     * One exchange on the IO dispatcher. Every status comes back as a RawResponse with its body,
     * error bodies included; only transport failures throw, as IOException.
     */
    internal suspend fun executeRaw(
        method: String,
        url: String,
        body: String?,
        bearer: String?,
        cookie: String?,
    ): RawResponse = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Header names are matched without regard to case.
            val setCookies = connection.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
            RawResponse(status, text, setCookies)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the body of a 2xx. Any other status throws CloudException with that status and the
     * server's "error" text when it gives one.
     */
    internal fun requireSuccess(response: RawResponse): String {
        if (response.status in 200..299) return response.text
        val detail = runCatching { JSONObject(response.text).optString("error") }.getOrNull()
        throw CloudException(
            detail?.takeIf(String::isNotBlank) ?: "le service a répondu HTTP ${response.status}",
            response.status,
        )
    }

    /**
     * Wraps the package helper for loginBody, which needs a value: a missing cookie reads as ""
     * unless session refresh is on, where the login fails instead.
     */
    internal fun extractRefreshCookie(setCookieValues: List<String>): String =
        cloud.miridex.lume.extractRefreshCookie(setCookieValues)
            ?: if (sessionLoginRequiresRefreshCookie(refreshEnabled)) {
                throw CloudException("le service n’a pas renvoyé de cookie de session")
            } else ""

    /**
     * The new session replaces the previous one only on success; a failure leaves it as it was.
     */
    suspend fun login(mail: String, pwd: String) {
        val account = mail.trim()
        val (token, cookie) = loginBody(JSONObject().put("email", account).put("password", pwd).toString())
        if (token.isEmpty()) throw CloudException("le service n’a pas renvoyé de jeton de session")
        val previous = email
        synchronized(sessionStateLock) { saveSession(account, token, cookie.ifEmpty { null }) }
        // Another account's last device means nothing to this one.
        if (!previous.equals(account, ignoreCase = true)) lastDeviceId = null
    }

    /** Local sign-out: forgets the session and the last device; the server is not told. */
    fun logout() {
        synchronized(sessionStateLock) { saveSession("", null, null) }
        lastDeviceId = null
    }

    /**
     * Revokes the session on the server while a credential remains, then signs out locally in every
     * case. A revoke failure still reaches the caller. A 401 means the server no longer knows the
     * session, which is what was asked.
     */
    suspend fun logoutFromCloud() {
        val (token, cookie) = synchronized(sessionStateLock) { jwt to refreshCookie }
        try {
            if (shouldRevokeSessionRemotely(token, cookie)) {
                val response = executeRaw(
                    "POST",
                    "$apiBase/v1/auth/logout",
                    null,
                    token?.takeIf(String::isNotEmpty),
                    cookie?.takeIf(String::isNotEmpty),
                )
                if (response.status != 401) requireSuccess(response)
            }
        } finally {
            logout()
        }
    }

    suspend fun accountCapabilities(): AccountCapabilities =
        parseAccountCapabilities(JSONObject(requireSuccess(authorized("GET", "/v1/account/capabilities"))))

    suspend fun discover(): List<CloudDevice> =
        parseCloudDevices(requireSuccess(authorized("GET", "/v1/devices")))

    /** The account's TURN servers for relayed sessions (GET /v1/turn). */
    suspend fun turnServers(): List<IceServerSpec> {
        val servers = JSONObject(requireSuccess(authorized("GET", "/v1/turn"))).optJSONArray("ice_servers")
            ?: return emptyList()
        return (0 until servers.length()).mapNotNull { i ->
            val entry = servers.optJSONObject(i) ?: return@mapNotNull null
            val urls = entry.optJSONArray("urls") ?: return@mapNotNull null
            IceServerSpec(
                (0 until urls.length()).map(urls::getString),
                entry.optString("username").takeIf(String::isNotEmpty),
                entry.optString("credential").takeIf(String::isNotEmpty),
            )
        }
    }

    /** A 404 means the service has no wake beacons: an unavailable inventory, not a failure. */
    suspend fun listWakeBeacons(): WakeBeaconInventory {
        val response = authorized("GET", "/v1/wake-beacons")
        if (response.status == 404) return WakeBeaconInventory.unavailable()
        return parseWakeBeaconInventory(requireSuccess(response))
    }

    /**
     * Signed out, the call fails as a rejected session (401) without a request. A 401 on a request
     * that carried the token is sent once more after a successful refresh.
     */
    private suspend fun authorized(method: String, path: String, body: String? = null): RawResponse {
        val token = jwt?.takeIf(String::isNotEmpty)
            ?: throw CloudException("connecte-toi à ton compte Lume", 401)
        val response = executeRaw(method, "$apiBase$path", body, token, null)
        if (!shouldRefreshSession(refreshEnabled, true, response.status)) return response
        val renewed = refreshSession(token) ?: return response
        return executeRaw(method, "$apiBase$path", body, renewed, null)
    }

    /**
     * Returns the token to retry with, or null. Concurrent 401s share one exchange: a caller whose
     * token was already replaced gets the new one. A sign-out or new login during the exchange
     * wins over its outcome.
     */
    private suspend fun refreshSession(rejected: String): String? = refreshMutex.withLock {
        val (current, cookie) = synchronized(sessionStateLock) { jwt to refreshCookie }
        if (current != rejected) return@withLock current?.takeIf(String::isNotEmpty)
        if (cookie.isNullOrEmpty()) return@withLock null
        val response = executeRaw("POST", "$apiBase/v1/auth/refresh", null, null, cookie)
        val token = runCatching { JSONObject(response.text).optString("jwt") }.getOrNull()
        val rotated = cloud.miridex.lume.extractRefreshCookie(response.setCookieValues)
        synchronized(sessionStateLock) {
            if (jwt != rejected) return@withLock null
            when (val decision = decideRefreshResponse(response.status, token, rotated)) {
                is RefreshResponseDecision.Commit -> {
                    saveSession(email, decision.accessToken, decision.cookie)
                    decision.accessToken
                }
                RefreshResponseDecision.HardRefusal -> {
                    saveSession("", null, null)
                    null
                }
                is RefreshResponseDecision.SoftFailure -> {
                    decision.rotatedCookie?.let { saveSession(email, rejected, it) }
                    null
                }
            }
        }
    }

    // Called with sessionStateLock held.
    private fun saveSession(account: String, token: String?, cookie: String?) {
        email = account
        jwt = token
        refreshCookie = cookie
        prefs.edit()
            .putString(KEY_EMAIL, account.takeIf(String::isNotEmpty))
            .putString(KEY_JWT, token)
            .putString(KEY_REFRESH_COOKIE, cookie)
            .apply()
    }
}
