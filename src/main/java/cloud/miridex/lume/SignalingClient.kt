/*
 * Talks to the Helio agent over HTTP for status, WebRTC offer exchange, control transfer,
 * launching targets, monitors, audio outputs, running apps and the virtual display. Each public
 * suspend method moves to Dispatchers.IO, builds a URL from target.baseUrl(), and hands it to one
 * of five blocking private helpers. Each helper opens its own HttpURLConnection, adds the target's
 * headers, reads the body and turns the HTTP status into a parsed JSON value or an exception. The
 * helpers differ only in how they treat 403, 404 and 409. No state is kept between calls, so each
 * request stands alone.
 */
package cloud.miridex.lume

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP vers l'agent Helio.
 */
class SignalingClient {
    // Statut brut publie par l'agent.
    internal suspend fun fetchMatteoStatus(target: ConnectionTarget): JSONObject =
        withContext(Dispatchers.IO) {
            // Returns the status JSON as the agent sent it, with a 6 s connect and read timeout.
            // An empty body gives an empty JSONObject, and any non-2xx status throws whatever
            // signalingFailure builds.
            getJson(target, target.baseUrl() + "/api/v1/status", 6000)
        }

    /**
     * Posts the local SDP offer and returns the agent's answer. Optional arguments left at their
     * defaults are not sent at all, so the agent falls back to its own choices.
     */
    suspend fun exchangeOffer(
        offerSdp: String,
        target: ConnectionTarget,
        profile: DeviceProfile,
        quality: StreamQuality,
        // Preference codec.
        codec: String,
        // Encodeur choisi; "auto" n'est pas envoye.
        encoder: String = "auto",
        // Pipeline de capture host: auto, wgc ou dxgi.
        capture: String = "auto",
        // Transport WebRTC negocie: auto, direct ou relay.
        transport: String = "auto",
        // Ecran a capturer.
        monitor: Int? = null,
        // Session precedente a remplacer lors d'une reconnexion.
        replaceSessionId: String? = null,
        // Role de receveur multi-spectateur, absent si non annonce.
        receiverRole: NativeReceiverRole? = null,
        // Jeton du transfert de controle approuve.
        controlTransferToken: String? = null,
        // Demande les stats de debug au host.
        debugAudio: Boolean = false,
        // Override du pacer sur le host.
        pacerMultiplierMilli: Int? = null,
        // Force la capture logicielle.
        softwareNativeCapture: Boolean? = null,
        // Etiquette de diagnostic, nettoyee avant envoi.
        diagnosticTag: String? = null,
        // Sortie de lecture audio hôte à appliquer au démarrage de l'offre.
        audioOutputId: String? = "default",
        // Delai de connexion et de lecture de la requete d'offre.
        timeoutMs: Int = 8000,
    ): OfferAnswer = withContext(Dispatchers.IO) {
        // Values outside the accepted sets are dropped without error. For example, capture = "foo"
        // or transport = "tcp" leave those keys out of the body, and encoder is sent for any value
        // except "auto".
        val body = JSONObject()
            .put("sdp", offerSdp)
            .put("codec", codec)
            .apply { if (encoder != "auto") put("encoder", encoder) }
            .apply { if (capture == "wgc" || capture == "dxgi") put("capture", capture) }
            .apply { if (transport == "direct" || transport == "relay") put("transport", transport) }
            .put("profile", profile.toJson())
            .apply {
                // Un profil HDR demande une plage dynamique automatique.
                if (profile.hdr != null) put("requested_dynamic_range", "auto")
            }
            .put("fps", quality.fps)
            .put("bitrate_kbps", quality.bitrateKbps)
            .put("max_width", quality.maxWidth)
            .apply { if (monitor != null) put("monitor", monitor) }
            .apply {
                // A blank id such as "  " is treated like null and not sent.
                replaceSessionId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { put("replace_session_id", it) }
            }
            .also {
                // The helper fills the same JSONObject in place. "also" ignores its return value,
                // and the chain carries on with this object.
                applyMultiReceiverOfferFields(it, receiverRole, controlTransferToken)
            }
            .also {
                applyFriendOfferField(it, target)
            }
            .apply {
                // Only null leaves the key out. Zero or a negative value is sent as given.
                pacerMultiplierMilli?.let { put("pacer_multiplier_milli", it) }
            }
            .apply {
                softwareNativeCapture?.let { put("software_native_capture", it) }
            }
            .apply {
                // The tag goes through sanitizeNativeDiagnosticTag first. When that returns null,
                // the key is omitted.
                sanitizeNativeDiagnosticTag(diagnosticTag)?.let {
                    put("diagnostic_tag", it)
                }
            }
            .apply {
                // The id is normalized before the check. Any input that normalizes to "default" is
                // left out, so the host keeps its default output.
                val outputId = normalizeAndroidAudioOutputId(audioOutputId)
                    .takeIf { it != "default" }
                if (outputId != null) put("audio_output_id", outputId)
            }
            .apply { if (debugAudio) put("debug", true) }
            .toString()
        // postJson gives no special meaning to 404, so every non-2xx status reaches the caller as
        // the exception signalingFailure builds.
        val raw = postJson(target, target.baseUrl() + "/api/v1/webrtc/offer", body, timeoutMs)
        // optString gives "" for a missing key. A missing answer is therefore caught here, while a
        // missing session_id passes on as "".
        val answer = raw.optString("sdp_answer")
        if (answer.isEmpty()) throw SignalingException("answer SDP vide")
        OfferAnswer(
            sessionId = raw.optString("session_id"),
            sdpAnswer = answer,
        )
    }

    // Identite publiee par l'agent (`/api/v1/status`).
    internal suspend fun fetchHostIdentity(target: ConnectionTarget): NativeHostIdentity =
        withContext(Dispatchers.IO) {
            // Uses the same status route as fetchMatteoStatus but maps the body into a
            // NativeHostIdentity. Calling both sends two requests.
            nativeHostIdentityFromJson(
                getJson(target, target.baseUrl() + "/api/v1/status", 6000),
            )
        }

    /**
     * Nothing is cached: each call sends a fresh status request just to read one flag.
     */
    internal suspend fun fetchMultiReceiverSupport(target: ConnectionTarget): Boolean {
        return fetchHostIdentity(target).webrtcMultiReceiver
    }

    internal suspend fun requestControlTransfer(
        target: ConnectionTarget,
        spectatorSessionId: String,
    ): NativeControlTransferRequest = withContext(Dispatchers.IO) {
        // Sent as a GET with the spectator session id in the path, and an 8 s timeout. The
        // response is parsed as a single request record.
        NativeControlTransferRequest.fromJson(
            getJson(
                target,
                target.baseUrl() + "/api/v1/webrtc/$spectatorSessionId/control/request",
                8000,
            ),
        )
    }

    internal suspend fun pendingControlTransfers(
        target: ConnectionTarget,
        controllerSessionId: String,
    ): List<NativeControlTransferRequest> = withContext(Dispatchers.IO) {
        val response = getJson(
            target,
            target.baseUrl() +
                "/api/v1/webrtc/$controllerSessionId/control/pending",
            5000,
        )
        // A response without a "requests" array gives an empty list rather than an error.
        val array = response.optJSONArray("requests") ?: return@withContext emptyList()
        (0 until array.length()).mapNotNull { index ->
            NativeControlTransferRequest.fromJson(array.optJSONObject(index) ?: return@mapNotNull null)
        }
    }

    internal suspend fun controlTransferStatus(
        target: ConnectionTarget,
        spectatorSessionId: String,
        requestId: String,
    ): NativeControlTransferRequest = withContext(Dispatchers.IO) {
        // Reads the current state of one request, identified by spectator session and request id.
        // A caller can call it again to follow a request that has not yet been decided.
        NativeControlTransferRequest.fromJson(
            getJson(
                target,
                target.baseUrl() +
                    "/api/v1/webrtc/$spectatorSessionId/control/$requestId",
                5000,
            ),
        )
    }

    internal suspend fun decideControlTransfer(
        target: ConnectionTarget,
        controllerSessionId: String,
        requestId: String,
        approved: Boolean,
    ): NativeControlTransferRequest = withContext(Dispatchers.IO) {
        // The decision picks the last path segment, and the body is an empty JSON object. Because
        // postJsonAction is used, 403, 404 and 409 surface as ActionRefuseeException,
        // AgentTropAncienException and ActionOccupeeException.
        val action = if (approved) "approve" else "deny"
        NativeControlTransferRequest.fromJson(
            postJsonAction(
                target,
                target.baseUrl() +
                    "/api/v1/webrtc/$controllerSessionId/control/$requestId/$action",
                "{}",
                8000,
            ),
        )
    }

    /** Catalogue des cibles de lancement exposees par l'agent
     * (`GET /api/v1/launch/catalog`). */
    suspend fun fetchCatalog(target: ConnectionTarget): List<LaunchTarget> =
        withContext(Dispatchers.IO) {
            // The catalog body must be a top-level JSON array. getJSONObject throws JSONException
            // if any element is not an object, which fails the whole fetch.
            val arr = getJsonArray(target, target.baseUrl() + "/api/v1/launch/catalog", 6000)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing "installed" flag counts as installed. Missing strings become "".
                LaunchTarget(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    description = o.optString("description"),
                    installed = o.optBoolean("installed", true),
                )
            }
        }

    /** Demande a l'agent de lancer la cible et renvoie l'ecran ou Helio l'a ouverte (null si absent). */
    suspend fun launch(target: ConnectionTarget, targetId: String): Int? =
        withContext(Dispatchers.IO) {
            // The agent receives only the target id. Which screen gets used is read back from the
            // response below.
            val body = JSONObject().put("target_id", targetId).toString()
            val result = postJsonAction(
                target,
                target.baseUrl() + "/api/v1/launch",
                body,
                8000,
            )
            // Reaching this line means postJsonAction returned, so the status was 2xx. 403, 404,
            // 409 and other codes reach the caller as exceptions. An absent or JSON-null monitor
            // gives null, since optInt would turn either into 0.
            if (result.has("monitor") && !result.isNull("monitor")) result.optInt("monitor") else null
        }

    /** Ecrans exposes par l'agent Helio. */
    internal suspend fun fetchMonitors(target: ConnectionTarget): MonitorsResponse =
        withContext(Dispatchers.IO) {
            // The monitor list sits under "outputs" inside an object. A missing array gives an
            // empty list.
            val o = getJson(target, target.baseUrl() + "/api/v1/capture/monitors", 6000)
            val arr = o.optJSONArray("outputs")
            val list = (0 until (arr?.length() ?: 0)).map { i ->
                val m = arr!!.getJSONObject(i)
                // display_kind is passed to MonitorDisplayKind.fromWire as a string, "" when
                // absent. The kind then gates canKill, so the raw can_kill flag never reaches
                // MonitorInfo directly.
                val kind = MonitorDisplayKind.fromWire(m.optString("display_kind"))
                MonitorInfo(
                    index = m.optInt("index"),
                    name = m.optString("name"),
                    width = m.optInt("width"),
                    height = m.optInt("height"),
                    primary = m.optBoolean("primary"),
                    displayKind = kind,
                    canKill = sanitizedMonitorCanKill(
                        kind,
                        m.optBoolean("can_kill"),
                    ),
                    // Identite de capture non vide d'au plus 256 caracteres.
                    captureIdentity = (m.opt("capture_identity") as? String)
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() && it.length <= 256 },
                )
            }
            // A missing "current" gives -1 instead of optInt's usual 0, so the lack of a value
            // stays apart from monitor index 0.
            MonitorsResponse(current = o.optInt("current", -1), outputs = list)
        }

    /** Liste les sorties audio de lecture exposées par Helio.
     * Une route absente lève AgentTropAncienException. */
    suspend fun fetchAudioOutputs(target: ConnectionTarget): AudioOutputsResponse =
        withContext(Dispatchers.IO) {
            // Besides the 404 case, any other non-2xx status throws through signalingFailure, the
            // same as in getJson.
            val root = getJsonOr404(target, target.baseUrl() + "/api/v1/audio/outputs", 6000)
            val entries = root.optJSONArray("outputs")
            val outputs = mutableListOf<AudioOutputInfo>()
            for (index in 0 until (entries?.length() ?: 0)) {
                // Entries that are not JSON objects are skipped rather than failing the list.
                val item = entries?.optJSONObject(index) ?: continue
                // L'entrée "default" est ignorée.
                val id = normalizeAndroidAudioOutputId(item.optString("id"))
                    .takeIf { it != "default" }
                    ?: continue
                // Control characters are removed before trimming, and the name is capped at 120
                // characters. For example, "\tHP Speakers\n" gives "HP Speakers", and a name made
                // only of control characters falls back to "Sortie audio".
                val displayName = item.optString("name")
                    .filterNot { it.isISOControl() }
                    .trim()
                    .take(120)
                    .ifEmpty { "Sortie audio" }
                outputs.add(
                    AudioOutputInfo(
                        id = id,
                        name = displayName,
                        isDefault = item.optBoolean("is_default"),
                        selectable = item.optBoolean("selectable"),
                    ),
                )
            }
            // Unlike the entries, the active selection is normalized but not filtered. It can
            // still be "default" when the host uses its default output.
            AudioOutputsResponse(
                activeSelectionId = normalizeAndroidAudioOutputId(
                    root.optString("active_selection_id"),
                ),
                outputs = outputs,
            )
        }

    suspend fun fetchRunningApps(target: ConnectionTarget): List<RunningApp> =
        withContext(Dispatchers.IO) {
            // Unlike focusApp, a missing route is not caught here, so AgentTropAncienException
            // reaches the caller.
            parseRunningWindows(
                getJsonOr404(target, target.baseUrl() + "/api/v1/apps/running", 6000),
            )
        }

    /** Met une application au premier plan sur le poste. Renvoie false si la
     * route est absente. */
    suspend fun focusApp(target: ConnectionTarget, hwnd: Long): Boolean =
        withContext(Dispatchers.IO) {
            // Only the missing-route case becomes false. A 403 or 409 still throws
            // ActionRefuseeException or ActionOccupeeException to the caller.
            try {
                postJsonAction(
                    target,
                    target.baseUrl() + "/api/v1/apps/focus",
                    JSONObject().put("hwnd", hwnd).toString(),
                    6000,
                )
                true
            } catch (_: AgentTropAncienException) {
                false
            }
        }

    /** Ferme une fenêtre applicative du poste. Une route absente indique un
     * agent Helio plus ancien. */
    suspend fun closeApp(target: ConnectionTarget, hwnd: Long): CloseAppResult =
        withContext(Dispatchers.IO) {
            // A 409 is not caught here, so ActionOccupeeException reaches the caller. A missing
            // "stopped_play" reads as false.
            try {
                val body = JSONObject().put("hwnd", hwnd).toString()
                val json = postJsonAction(
                    target,
                    target.baseUrl() + "/api/v1/apps/close",
                    body,
                    8000,
                )
                CloseAppResult.Fermee(lecturePrecedenteStoppee = json.optBoolean("stopped_play", false))
            } catch (refusee: ActionRefuseeException) {
                CloseAppResult.Refusee(refusee.detail)
            } catch (_: AgentTropAncienException) {
                CloseAppResult.EchecOuIndisponible
            }
        }

    /** Etat du bureau virtuel : ecrans actifs, modes, resolutions groupees et
     * session active. Une route absente leve AgentTropAncienException; une
     * session active non reconnue leve SignalingException. */
    internal suspend fun fetchVirtualDisplay(target: ConnectionTarget): VirtualDisplayInfo =
        withContext(Dispatchers.IO) {
            // Each list below tolerates a missing array and yields an empty list. Elements must be
            // objects, or getJSONObject throws.
            val o = getJsonOr404(target, target.baseUrl() + "/api/v1/display/virtual", 6000)
            val ecrans = o.optJSONArray("ecrans")
            val modes = o.optJSONArray("modes")
            val resolutions = o.optJSONArray("resolutions")
            val session = o.optJSONObject("active_session")
            val activeSession = parseVirtualActiveSession(session)
            // A present but unparseable active_session fails the whole read rather than being
            // reported as "no session". When the key is absent or not an object, session is null
            // and this check does not apply.
            if (session != null && activeSession == null) {
                throw SignalingException(
                    "Helio signale une session virtuelle non reconnue. Impossible de " +
                        "conclure qu’aucun écran n’est actif.",
                )
            }
            VirtualDisplayInfo(
                disponible = o.optBoolean("disponible"),
                ecrans = (0 until (ecrans?.length() ?: 0)).map { i ->
                    val e = ecrans!!.getJSONObject(i)
                    VirtualScreen(
                        device = e.optString("device"),
                        description = e.optString("description"),
                        width = e.optInt("width"),
                        height = e.optInt("height"),
                        refreshHz = e.optInt("refresh_hz"),
                    )
                },
                modes = (0 until (modes?.length() ?: 0)).map { i ->
                    val m = modes!!.getJSONObject(i)
                    VirtualMode(
                        width = m.optInt("width"),
                        height = m.optInt("height"),
                        refreshHz = m.optInt("refresh_hz"),
                        libelle = m.optString("libelle"),
                    )
                },
                resolutions = (0 until (resolutions?.length() ?: 0)).map { i ->
                    val r = resolutions!!.getJSONObject(i)
                    // A missing refresh_rates array gives an empty list. Non-numeric entries
                    // become 0 through optInt.
                    val hz = r.optJSONArray("refresh_rates")
                    VirtualResolution(
                        width = r.optInt("width"),
                        height = r.optInt("height"),
                        refreshRates = (0 until (hz?.length() ?: 0)).map { j -> hz!!.optInt(j) },
                        libelle = r.optString("libelle"),
                    )
                },
                installable = o.optBoolean("installable"),
                conseil = if (o.has("conseil") && !o.isNull("conseil")) o.optString("conseil") else null,
                activeSession = activeSession,
                desktopExtendEnabled = parseDesktopExtendEnabled(o),
            )
        }

    /** Installe le pilote bureau virtuel cote hote. Un 202 signale une
     * installation encore en cours cote hote, il faut la relire. */
    internal suspend fun installVirtualDisplay(target: ConnectionTarget): VirtualInstallResult =
        withContext(Dispatchers.IO) {
            // postJsonWithCode throws on any non-2xx status, so code here is always between 200
            // and 299.
            val (code, o) = postJsonWithCode(
                target,
                target.baseUrl() + "/api/v1/display/virtual/install",
                "{}",
                15000,
            )
            // Because code is always 2xx at this point, "ok" defaults to true when the body omits
            // it. For example, a 202 with body {} gives ok = true, deja = false, enAttenteUac =
            // true.
            VirtualInstallResult(
                ok = o.optBoolean("ok", code in 200..299),
                deja = o.optBoolean("deja"),
                enAttenteUac = code == 202,
                message = if (o.has("message") && !o.isNull("message")) o.optString("message") else null,
            )
        }

    /** Active une session sur le bureau virtuel Helio. Seule une route
     * absente declenche le repli compatible d'un agent trop ancien. */
    internal suspend fun playVirtualDisplay(
        target: ConnectionTarget,
        width: Int,
        height: Int,
        refreshHz: Int,
        targetId: String? = null,
        usage: VirtualDisplayUsage = VirtualDisplayUsage.GAME_SOLO,
        clientId: String? = null,
        rendreApresS: Int? = null,
    ): VirtualPlayResult = withContext(Dispatchers.IO) {
        // The same body is reused unchanged if the request falls back to "/play". Null optional
        // fields are left out.
        val body = JSONObject()
            .put("mode", usage.wireName)
            .put("width", width)
            .put("height", height)
            .put("refresh_hz", refreshHz)
            .apply { if (targetId != null) put("target_id", targetId) }
            .apply { if (clientId != null) put("client_id", clientId) }
            .apply { if (rendreApresS != null) put("rendre_apres_s", rendreApresS) }
            .toString()
        // Repli sur `/play` pour un agent sans `/start`, seulement en mode GAME_SOLO.
        val resultat = try {
            // The newer "/start" route is always tried first, with a 15 s timeout.
            postJson(
                target,
                target.baseUrl() + "/api/v1/display/virtual/start",
                body,
                15000,
            )
        } catch (refusee: SignalingException) {
            // Other usages never retry, because "/play" is used only for GAME_SOLO.
            if (usage != VirtualDisplayUsage.GAME_SOLO) throw refusee
            // Only a 404 means the route is missing. Any other refusal, such as a 409 or 500, is
            // passed on.
            if (refusee.statusCode != 404) throw refusee
            // A failure of this retry goes straight to the caller. There is no third attempt.
            postJson(target, target.baseUrl() + "/api/v1/display/virtual/play", body, 15000)
        }
        parseVirtualPlayResult(resultat)
    }

    /** Quitte le mode jeu et restaure l'écran. */
    internal suspend fun restoreVirtualDisplay(target: ConnectionTarget): VirtualRestoreResult =
        withContext(Dispatchers.IO) {
            // Route canonique Helio; l'ancienne `/restore` reste un repli
            // seulement pour un agent trop ancien.
            val o = try {
                // "/stop" is tried first. "/restore" is reached only on a 404.
                postJson(
                    target,
                    target.baseUrl() + "/api/v1/display/virtual/stop",
                    "{}",
                    10000,
                )
            } catch (refusee: SignalingException) {
                // Any status other than 404 is passed on without trying the old route.
                if (refusee.statusCode != 404) throw refusee
                postJson(target, target.baseUrl() + "/api/v1/display/virtual/restore", "{}", 10000)
            }
            // `verified: false` = le hôte n'a pas confirmé la restauration :
            // NE PAS conclure "restauré" en silence.
            if (o.has("verified") && !o.optBoolean("verified")) {
                // This fires only when "verified" is present and false. A body without the key is
                // taken as confirmed. The host's "erreur" text is used when present.
                throw SignalingException(
                    o.optString("erreur", "restauration de l'écran non confirmée"),
                )
            }
            // Reached only after a 2xx from one of the two routes and without a negative
            // "verified".
            parseVirtualRestoreResult(o)
        }

    /** Libere sur le poste la session du client. Une route absente est ignorée. */
    suspend fun releaseVirtualDisplay(target: ConnectionTarget): Unit = withContext(Dispatchers.IO) {
        // The response body is discarded. Only failures matter here.
        try {
            postJson(target, target.baseUrl() + "/api/v1/display/virtual/release", "{}", 5000)
        } catch (refusee: SignalingException) {
            // A missing route is ignored so that releasing on an older agent is a no-op. Any other
            // failure still propagates.
            if (refusee.statusCode != 404) throw refusee
        }
    }

    /**
     * Same flow as getJson but for a top-level array. A blank 2xx body gives an empty JSONArray.
     */
    private fun getJsonArray(target: ConnectionTarget, url: String, timeoutMs: Int): JSONArray {
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.addTicketAuthorization(target)
        return try {
            // Reading responseCode sends the request. The timeouts and headers above must already
            // be set by then.
            val code = con.responseCode
            // On error statuses the body comes from errorStream, which may be null. orEmpty turns
            // that into "", so signalingFailure always gets a string.
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw signalingFailure(code, raw)
            if (raw.isBlank()) JSONArray() else JSONArray(raw)
        } finally {
            // Runs after both success and failure, so each call releases its connection.
            con.disconnect()
        }
    }

    /**
     * Shared GET helper for object responses. Unlike getJsonOr404, a 404 is not treated apart from
     * any other failure.
     */
    private fun getJson(target: ConnectionTarget, url: String, timeoutMs: Int): JSONObject {
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.addTicketAuthorization(target)
        return try {
            val code = con.responseCode
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw signalingFailure(code, raw)
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            con.disconnect()
        }
    }

    // GET dont une 404 signifie "agent trop ancien pour cette route" au lieu
    // d'un échec générique.
    private fun getJsonOr404(target: ConnectionTarget, url: String, timeoutMs: Int): JSONObject {
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "GET"
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.addTicketAuthorization(target)
        return try {
            val code = con.responseCode
            // The 404 check comes before the body is read, so a 404 body is never looked at.
            if (code == 404) {
                throw AgentTropAncienException("route absente (HTTP $code)")
            }
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw signalingFailure(code, raw)
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            con.disconnect()
        }
    }

    // POST d'une action : 2xx -> JSON de reponse, 403 -> refuse, 404 ->
    // agent trop ancien, 409 -> occupe, autres -> echec generique.
    private fun postJsonAction(
        target: ConnectionTarget,
        url: String,
        body: String,
        timeoutMs: Int,
    ): JSONObject {
        // Used for actions whose refusals must be told apart by type rather than by status code.
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doOutput = true
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        // Each POST helper sends its body as JSON with this header.
        con.setRequestProperty("content-type", "application/json")
        con.addTicketAuthorization(target)
        return try {
            // The body is written before responseCode is read. Kotlin's toByteArray encodes it as
            // UTF-8.
            con.outputStream.use { it.write(body.toByteArray()) }
            val code = con.responseCode
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The three special statuses are checked before the generic non-2xx branch, so 403,
            // 404 and 409 never reach signalingFailure. The 403 message is fixed, and the response
            // body is not used for it.
            when {
                code == 403 ->
                    throw ActionRefuseeException("programme protégé")
                code == 404 ->
                    throw AgentTropAncienException("route absente (HTTP $code)")
                code == 409 ->
                    throw ActionOccupeeException("action déjà en cours")
                code !in 200..299 ->
                    throw signalingFailure(code, raw)
                raw.isBlank() -> JSONObject()
                else -> JSONObject(raw)
            }
        } finally {
            con.disconnect()
        }
    }

    // POST qui renvoie le code HTTP (2xx) avec le JSON de la réponse.
    private fun postJsonWithCode(
        target: ConnectionTarget,
        url: String,
        body: String,
        timeoutMs: Int,
    ): Pair<Int, JSONObject> {
        // Same as postJson but also returns the status, so a caller can tell 200 from 202.
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doOutput = true
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.setRequestProperty("content-type", "application/json")
        con.addTicketAuthorization(target)
        return try {
            con.outputStream.use { it.write(body.toByteArray()) }
            val code = con.responseCode
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw signalingFailure(code, raw)
            // Only 2xx codes get here, since everything else threw on the line above.
            code to if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            con.disconnect()
        }
    }

    /**
     * Generic POST. Callers that need to detect a missing route check statusCode on the caught
     * SignalingException themselves.
     */
    private fun postJson(
        target: ConnectionTarget,
        url: String,
        body: String,
        timeoutMs: Int,
    ): JSONObject {
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doOutput = true
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.setRequestProperty("content-type", "application/json")
        con.addTicketAuthorization(target)
        return try {
            // The body is written before the status is read.
            con.outputStream.use { it.write(body.toByteArray()) }

            val code = con.responseCode
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw signalingFailure(code, raw)
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            con.disconnect()
        }
    }

    /** Envoi best-effort d'un paquet d'input via HTTP. Les échecs de la
     * requête sont ignorés. */
    suspend fun sendInputFallback(target: ConnectionTarget, sessionId: String, json: String) {
        // The response is discarded, and the 4 s timeout keeps a stalled send short.
        withContext(Dispatchers.IO) {
            // Every exception from the request or from JSON parsing is swallowed, so the caller
            // never learns whether the input arrived.
            runCatching {
                postJson(
                    target,
                    target.baseUrl() + "/api/v1/webrtc/" + sessionId + "/input",
                    json,
                    4000,
                )
            }
        }
    }

    /** Envoi best-effort de lignes de log client vers Helio. Les échecs de la
     * requête sont ignorés. */
    suspend fun sendClientLogs(target: ConnectionTarget, lines: List<String>) {
        // An empty list returns at once: no thread switch and no request.
        if (lines.isEmpty()) return
        withContext(Dispatchers.IO) {
            runCatching {
                // The body is built inside runCatching, so a failure here is swallowed as well.
                val body = JSONObject()
                    .put("lines", JSONArray(lines))
                    .put("source", "android_native")
                    .toString()
                postJson(
                    target,
                    target.baseUrl() + "/api/v1/logs/client",
                    body,
                    6000,
                )
            }
        }
    }

    // Ajoute les en-têtes d'autorisation propres à la cible.
    private fun HttpURLConnection.addTicketAuthorization(target: ConnectionTarget) {
        // Each header pair for the target is set through setRequestProperty. The helpers call this
        // before reading responseCode, because request properties cannot be changed once the
        // connection is open.
        friendRelayHeaders(target).forEach(this::setRequestProperty)
    }

}
