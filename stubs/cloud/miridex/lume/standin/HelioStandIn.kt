// Stand-in for the PC agent "Helio" (the host program on the streamed PC, routes /api/v1/... that
// SignalingClient calls): an in-process HTTP server on 127.0.0.1 that keeps its PC in memory (catalog,
// windows, monitors, audio outputs, virtual display, WebRTC sessions, control transfer requests, a
// journal) and answers from it. The WebRTC side goes through org.webrtc.StandInLink: the answer's
// "o=" line carries the session id, and on that session the agent sends `agent_info` when the "input"
// channel opens (with video frames of the captured screen's size, blank, at the offered rate), `input_control_ready` v:1 when
// "input-control" opens (controllers only), keeps every
// text the app sends and answers a message tagged `_lumeDiagSeq` with an `input_ack` on its channel.
//
// In tests:   val base = HelioStandIn().start()        // "http://127.0.0.1:PORT"
//             ConnectionTarget.parse(base.removePrefix("http://"))  // a DirectIP
// As a command (class path = target/classes + kotlin-stdlib + android-all for org.json):
//   java cloud.miridex.lume.standin.HelioStandIn [--port N]   (default 9876, the app's direct port)
//
// Routes (bodies and answers are JSON; an error answers {"error"[, "code"]}):
//   GET  status                          agent_version, hardware_fingerprint, webrtc_multi_receiver, capabilities,
//                                        media_pipelines (one pipeline per distinct offered encoder/codec/fps/...)
//   POST webrtc/offer                    {sdp, codec, receiver_role?, replace_session_id?, control_transfer_token?, ...}
//                                        -> {session_id, sdp_answer} built from the offer's m-lines; a second
//                                        controller -> 409 webrtc_controller_active; with labOffers = false an offer
//                                        imposing encoder/capture/transport -> 403 lab_offer_gate_disabled
// drop(sid) ends a session as a lost network would (the app's PeerConnection goes DISCONNECTED).
//   GET  webrtc/{sid}/control/request    spectator asks the controller -> the request (pending)
//   GET  webrtc/{sid}/control/pending    controller -> {requests[]} still pending; a session that no longer
//                                        controls -> 403 control_not_active_controller
//   GET  webrtc/{sid}/control/{rid}      spectator reads its request (transfer_token once approved)
//   POST webrtc/{sid}/control/{rid}/approve|deny   controller decides; the token then makes the spectator's next
//                                        offer the controller and the old controller a spectator
//   POST webrtc/{sid}/input              input over HTTP, kept with the data channel inputs
//   GET  launch/catalog                  [{id,name,description,installed}]
//   POST launch {target_id}              opens a window for it (or brings its window back)
//   GET  apps/running                    {windows[{hwnd,title,process_name,pid,minimized}]}
//   POST apps/focus {hwnd}               unminimizes it and puts it first; unknown hwnd -> 404
//   POST apps/close {hwnd}               the window disappears (stopped_play if a virtual screen was started for it);
//                                        protected -> 403; unknown -> 404
//   GET  capture/monitors                {current, outputs[]} (the virtual screen while one is active)
//   GET  audio/outputs                   {active_selection_id (from the last offer), outputs[]}
//   GET  display/virtual                 driver, modes, resolutions, active_session; POST .../install, .../start,
//                                        .../stop, .../release
//   POST logs/client {lines}             appended to the journal; GET logs/recent?lines=N -> {lines}
// Unknown route, or one named in `missingRoutes` (an older agent) -> 404 (the app reads that as an agent too old).
package cloud.miridex.lume.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.StandInLink

class HelioStandIn(
    private val port: Int = 0,
    private val pcName: String = "PC-STANDIN",
    private val hdrDisplay: Boolean = false,
    // An older agent: these routes (as "audio/outputs") answer 404.
    private val missingRoutes: Set<String> = emptySet(),
    // Whether the PC lets a virtual screen extend the Windows desktop ("Second écran").
    private val desktopExtend: Boolean = true,
) {
    class App(val id: String, val name: String, val description: String, val installed: Boolean = true)
    private class Window(val hwnd: Long, val title: String, val process: String, val pid: Int, val appId: String?,
                         var minimized: Boolean = false, val protected: Boolean = false)
    private class Mode(val width: Int, val height: Int, val hz: Int)
    private class VirtualSession(val id: String, val mode: String, val m: Mode, val monitor: Int, val clientId: String?,
                                 val launched: Long?)
    private class Session(val id: String, var role: String, val label: String, val pipeline: String, val codec: String,
                          val monitor: Int?, val hdrRequested: Boolean) {
        val received = mutableListOf<Pair<String, String>>()
    }
    private class Request(val id: String, val spectator: String, val controller: String, val label: String,
                          val createdAt: Long) {
        var state = "pending"
        var token: String? = null
    }
    private class Reply(val code: Int, val body: Any)

    // All state below is guarded by `this`.
    private val catalog = mutableListOf(
        App("steam", "Steam", "Bibliothèque de jeux"),
        App("notepad", "Bloc-notes", "Éditeur de texte"),
        App("obs", "OBS Studio", "Enregistrement", installed = false),
    )
    private val windows = mutableListOf(Window(1001, "Explorateur Windows", "explorer.exe", 4000, null, protected = true))
    private val monitors = listOf(Triple("Écran principal", 1920, 1080), Triple("Écran secondaire", 1280, 1024))
    private val audioOutputs = listOf("Haut-parleurs", "Casque")
    private val modes = listOf(Mode(1920, 1080, 60), Mode(1920, 1080, 120), Mode(2560, 1440, 60), Mode(1280, 720, 60))
    private var driverInstalled = false
    private var virtual: VirtualSession? = null
    private var audioSelection = "default"
    private val sessions = linkedMapOf<String, Session>()
    private val requests = linkedMapOf<String, Request>()
    private val journal = mutableListOf<String>()
    private var nextId = 1L
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** False: Helio's Lab gate is off, so an offer that imposes an encoder, a capture or a transport is refused. */
    @Volatile var labOffers = true
    // Sends each session's blank video frames at its offered rate.
    private var frames: ScheduledExecutorService? = null

    /** Starts the server and returns its base URL, "http://127.0.0.1:PORT". */
    @Synchronized
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/v1/") { exchange -> handle(exchange) }
        http.start()
        server = http
        frames = Executors.newSingleThreadScheduledExecutor { Thread(it, "helio-frames").apply { isDaemon = true } }
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        // The server is stopped outside the lock: a request being handled may be waiting for it.
        val http = synchronized(this) { server.also { server = null } }
        http?.stop(0)
        synchronized(this) {
            frames?.shutdownNow()
            frames = null
            sessions.keys.forEach(StandInLink::detach)
            sessions.clear()
        }
    }

    /** Drops the session as a lost network would: the app's connection goes DISCONNECTED, its channels close. */
    fun drop(sessionId: String) {
        synchronized(this) { if (sessions.remove(sessionId) != null) log("webrtc: session $sessionId perdue") }
        StandInLink.drop(sessionId)
    }

    /** Every text the app sent in this session, in order, with its channel label ("http" for the input route). */
    @Synchronized
    fun received(sessionId: String): List<Pair<String, String>> = sessions[sessionId]?.received?.toList().orEmpty()

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.query, body) }
        } catch (e: Exception) {
            Reply(400, error(e.message ?: "requête invalide"))
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("content-type", "application/json")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: String?, raw: String): Reply {
        val p = path.removePrefix("/api/v1/").trimEnd('/')
        val body = if (method == "POST" && raw.isNotBlank()) JSONObject(raw) else JSONObject()
        log("$method /api/v1/$p")
        val s = p.split('/')
        if (p in missingRoutes) return Reply(404, error("route absente"))
        return when {
            method == "GET" && p == "status" -> Reply(200, status())
            method == "POST" && p == "webrtc/offer" -> offer(body)
            s[0] == "webrtc" && s.size >= 3 -> webrtc(method, s[1], s.drop(2), raw)
            method == "GET" && p == "launch/catalog" -> Reply(200, JSONArray(catalog.map {
                JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)
                    .put("installed", it.installed)
            }))
            method == "POST" && p == "launch" -> launch(body.optString("target_id"))
                ?.let { Reply(200, JSONObject().put("hwnd", it.hwnd).put("monitor", currentMonitor())) }
                ?: Reply(400, error("cible inconnue ou non installée"))
            method == "GET" && p == "apps/running" -> Reply(200, JSONObject().put("windows", JSONArray(windows.map {
                JSONObject().put("hwnd", it.hwnd).put("title", it.title).put("process_name", it.process)
                    .put("pid", it.pid).put("minimized", it.minimized)
            })))
            method == "POST" && p == "apps/focus" -> {
                val w = windows.find { it.hwnd == body.optLong("hwnd") } ?: return Reply(404, error("fenêtre inconnue"))
                w.minimized = false
                windows.remove(w); windows.add(0, w)
                Reply(200, JSONObject().put("focused", true))
            }
            method == "POST" && p == "apps/close" -> {
                val w = windows.find { it.hwnd == body.optLong("hwnd") } ?: return Reply(404, error("fenêtre inconnue"))
                if (w.protected) return Reply(403, error("programme protégé"))
                windows.remove(w)
                // Closing the app a game-mode virtual screen was started for ends that play.
                val stoppedPlay = virtual?.launched == w.hwnd
                if (stoppedPlay) virtual = null
                Reply(200, JSONObject().put("closed", true).put("name", w.title).put("stopped_play", stoppedPlay))
            }
            method == "GET" && p == "capture/monitors" -> Reply(200, monitorsJson())
            method == "GET" && p == "audio/outputs" -> Reply(200, JSONObject()
                .put("active_selection_id", audioSelection)
                .put("outputs", JSONArray((listOf("default") + audioOutputs).mapIndexed { i, name ->
                    JSONObject().put("id", if (i == 0) "default" else audioId(name))
                        .put("name", if (i == 0) "Par défaut" else name).put("is_default", i == 1).put("selectable", true)
                })))
            p.startsWith("display/virtual") -> virtualDisplay(method, p.removePrefix("display/virtual").trim('/'), body)
            method == "POST" && p == "logs/client" -> {
                val lines = body.optJSONArray("lines") ?: JSONArray()
                for (i in 0 until lines.length()) log("client[${body.optString("source")}] ${lines.optString(i)}")
                Reply(200, JSONObject().put("accepted", lines.length()))
            }
            method == "GET" && p == "logs/recent" -> {
                val n = query?.split('&')?.firstOrNull { it.startsWith("lines=") }?.substringAfter('=')?.toIntOrNull() ?: 100
                Reply(200, JSONObject().put("lines", JSONArray(journal.takeLast(n.coerceIn(0, 1000)))))
            }
            else -> Reply(404, error("route absente"))
        }
    }

    private fun status(): JSONObject {
        // One encoder pipeline per distinct offered configuration, with its number of viewers.
        val pipelines = sessions.values.groupBy { it.pipeline }
        return JSONObject()
            .put("agent_version", "helio-standin 1.0")
            .put("hostname", pcName)
            .put("hardware_fingerprint", sha256(pcName).take(16))
            .put("webrtc_multi_receiver", true)
            .put("capabilities", JSONObject().put("screen_capture", true))
            .put("capability_probe_in_progress", false)
            .put("media_pipelines", JSONObject()
                .put("webrtc_encoder_loops", pipelines.size)
                .put("active_video_encoders", pipelines.size)
                .put("h264_ws_sessions", 0)
                .put("webrtc_pipeline_details", JSONArray(pipelines.map { (key, viewers) ->
                    JSONObject(key).put("connected_viewers", viewers.size)
                })))
    }

    private fun offer(o: JSONObject): Reply {
        val offerSdp = o.optString("sdp")
        val sections = offerSdp.split(Regex("\r?\n(?=m=)")).drop(1)
        if (sections.isEmpty()) return Reply(400, error("offre SDP sans média"))
        if (!labOffers && listOf("encoder", "capture", "transport").any(o::has)) {
            return Reply(403, error("réglages Labo non autorisés par Helio", "lab_offer_gate_disabled"))
        }
        o.optString("replace_session_id").takeIf { it.isNotEmpty() }?.let { old ->
            sessions.remove(old)?.let { StandInLink.detach(old) }
        }
        val role = o.optString("receiver_role").ifEmpty { "controller" }
        val controller = sessions.values.firstOrNull { it.role == "controller" }
        val token = o.optString("control_transfer_token").takeIf { it.isNotEmpty() }
        if (role == "controller" && token != null) {
            val granted = requests.values.firstOrNull { it.token == token && state(it) == "approved" }
                ?: return Reply(409, error("jeton de transfert expiré", "control_transfer_token_expired"))
            granted.state = "consumed"
            sessions[granted.controller]?.role = "spectator"
        } else if (role == "controller" && controller != null) {
            return Reply(409, error("un autre appareil contrôle ce PC", "webrtc_controller_active"))
        }
        val sid = (random.nextLong() ushr 1).coerceAtLeast(1).toString()
        val wanted = mapOf("h264" to "H264", "hevc" to "H265", "av1" to "AV1", "vp8" to "VP8", "vp9" to "VP9")[o.optString("codec")]
        val answer = StringBuilder("v=0\r\no=helio $sid 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        offerSdp.lineSequence().firstOrNull { it.startsWith("a=group:BUNDLE") }?.let { answer.append(it.trimEnd()).append("\r\n") }
        var videoCodec = "?"
        sections.forEachIndexed { index, section ->
            val lines = section.lines().map { it.trimEnd() }.filter { it.isNotEmpty() }
            val m = lines[0].split(' ')
            val rtpmaps = lines.filter { it.startsWith("a=rtpmap:") }
            // The payload of the codec asked for, else the first one offered.
            val chosen = rtpmaps.firstOrNull { wanted != null && it.substringAfter(' ').startsWith("$wanted/", true) }
                ?: rtpmaps.firstOrNull()
            val pt = chosen?.substringAfter(':')?.substringBefore(' ')
            if (m[0] == "m=video") videoCodec = chosen?.substringAfter(' ')?.substringBefore('/')?.lowercase() ?: "?"
            answer.append("${m[0]} 9 ${m[2]} ${pt ?: m.drop(3).joinToString(" ")}\r\n")
                .append("c=IN IP4 127.0.0.1\r\na=ice-ufrag:h${sid.takeLast(4)}\r\na=ice-pwd:${sha256(sid).take(24)}\r\n")
                .append("a=setup:active\r\n")
            lines.firstOrNull { it.startsWith("a=mid:") }?.let { answer.append(it).append("\r\n") }
            val direction = lines.firstOrNull { it in setOf("a=recvonly", "a=sendonly", "a=sendrecv", "a=inactive") }
            when (direction) {
                "a=recvonly" -> answer.append("a=sendonly\r\n")
                "a=sendonly" -> answer.append("a=recvonly\r\n")
                null -> {}
                else -> answer.append(direction).append("\r\n")
            }
            if ("a=rtcp-mux" in lines) answer.append("a=rtcp-mux\r\n")
            lines.filter { pt != null && (it.startsWith("a=rtpmap:$pt ") || it.startsWith("a=fmtp:$pt ")) }
                .forEach { answer.append(it).append("\r\n") }
            lines.filter { it.startsWith("a=sctp-port:") }.forEach { answer.append(it).append("\r\n") }
            if (index == 0) {
                answer.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ${server?.address?.port ?: 9} typ host\r\n")
                    .append("a=end-of-candidates\r\n")
            }
        }
        val profile = o.optJSONObject("profile") ?: JSONObject()
        val session = Session(
            id = sid,
            role = role,
            label = "${profile.optString("platform", "client")} ${profile.optInt("screenW")}×${profile.optInt("screenH")}",
            pipeline = JSONObject().put("backend", o.optString("encoder").ifEmpty { "auto" }).put("codec", videoCodec)
                .put("target_fps", o.optInt("fps")).put("configured_bitrate_kbps", o.optInt("bitrate_kbps"))
                .put("max_width", o.optInt("max_width")).toString(),
            codec = videoCodec,
            monitor = if (o.has("monitor")) o.optInt("monitor") else null,
            hdrRequested = o.has("requested_dynamic_range"),
        )
        sessions[sid] = session
        audioSelection = o.optString("audio_output_id").ifEmpty { "default" }
        StandInLink.attach(sid, Link(sid))
        log("webrtc: session $sid ${session.role} codec=$videoCodec")
        return Reply(200, JSONObject().put("session_id", sid).put("sdp_answer", answer.toString()))
    }

    // The agent's end of one WebRTC session (called on the app's thread; sends happen outside the lock).
    private inner class Link(private val sid: String) : StandInLink.Remote {
        override fun onOpen(label: String) {
            var frame: Pair<Int, Int>? = null
            val message = synchronized(this@HelioStandIn) {
                val session = sessions[sid] ?: return
                when {
                    label == "input" -> JSONObject().put("t", "agent_info").put("hdr", hdrInfo(session))
                        .also { frame = frameSize(session) }
                    label == "input-control" && session.role == "controller" ->
                        JSONObject().put("t", "input_control_ready").put("v", 1)
                    else -> null
                }
            } ?: return
            StandInLink.send(sid, label, message.toString())
            // The first image of the captured screen, at the offer's max width when it asked for less.
            frame?.let { (w, h) ->
                StandInLink.sendFrame(sid, w, h)
                // Then blank frames at the offered rate, until the session ends or the app's connection does.
                val fps = synchronized(this@HelioStandIn) { sessions[sid]?.let { JSONObject(it.pipeline).optInt("target_fps") } }
                val ticks = synchronized(this@HelioStandIn) { frames } ?: return
                lateinit var task: ScheduledFuture<*>
                task = ticks.scheduleAtFixedRate({
                    if (synchronized(this@HelioStandIn) { sid !in sessions } || !StandInLink.sendFrame(sid, w, h)) task.cancel(false)
                }, 0, 1_000_000L / (fps?.takeIf { it in 1..240 } ?: 30), TimeUnit.MICROSECONDS)
            }
        }

        override fun onMessage(label: String, text: String) {
            val receivedAt = System.nanoTime()
            val seq = synchronized(this@HelioStandIn) {
                val session = sessions[sid] ?: return
                session.received += label to text
                log("input[$label] $text")
                runCatching { JSONObject(text) }.getOrNull()?.takeIf { it.has("_lumeDiagSeq") }?.optLong("_lumeDiagSeq")
            } ?: return
            // hostDispatchUs: how long the agent took to take the input in, in µs.
            val ack = JSONObject().put("t", "input_ack").put("seq", seq)
                .put("hostDispatchUs", (System.nanoTime() - receivedAt) / 1000)
            StandInLink.send(sid, label, ack.toString())
        }

        override fun onClose() {
            synchronized(this@HelioStandIn) {
                if (sessions.remove(sid) != null) log("webrtc: session $sid fermée")
            }
            StandInLink.detach(sid)
        }
    }

    private fun frameSize(session: Session): Pair<Int, Int> {
        val index = session.monitor ?: currentMonitor()
        val (w, h) = virtual?.takeIf { it.monitor == index }?.let { it.m.width to it.m.height }
            ?: monitors.getOrElse(index) { monitors[0] }.let { it.second to it.third }
        val max = JSONObject(session.pipeline).optInt("max_width")
        return if (max in 1 until w) max to h * max / w else w to h
    }

    private fun hdrInfo(session: Session): JSONObject {
        val blockers = listOfNotNull("client_sdr".takeIf { !session.hdrRequested }, "host_sdr".takeIf { !hdrDisplay })
        return JSONObject()
            .put("host", JSONObject().put("active", hdrDisplay).put("bits_per_color", if (hdrDisplay) 10 else 8))
            .put("readiness", JSONObject().put("capture_fp16", hdrDisplay).put("encoder_main10", hdrDisplay)
                .put("signaling_main10", session.hdrRequested))
            .put("decision", JSONObject().put("enabled", blockers.isEmpty()).put("blockers", JSONArray(blockers)))
    }

    private fun webrtc(method: String, sid: String, rest: List<String>, raw: String): Reply {
        val session = sessions[sid] ?: return Reply(404, error("session inconnue"))
        if (method == "POST" && rest == listOf("input")) {
            session.received += "http" to raw
            return Reply(200, JSONObject())
        }
        if (rest[0] != "control" || rest.size < 2) return Reply(404, error("route absente"))
        val controller = sessions.values.firstOrNull { it.role == "controller" }
        return when {
            method == "GET" && rest.size == 2 && rest[1] == "request" -> {
                if (controller == null) return Reply(409, error("le contrôle est libre", "control_available"))
                if (controller.id == sid) return Reply(409, error("cette session contrôle déjà"))
                val open = requests.values.firstOrNull { it.controller == controller.id && state(it) == "pending" }
                if (open != null && open.spectator != sid) {
                    return Reply(409, error("transfert en cours", "control_handoff_in_progress"))
                }
                val request = open ?: Request("r${nextId++}", sid, controller.id, session.label, System.currentTimeMillis())
                    .also { requests[it.id] = it }
                Reply(200, requestJson(request))
            }
            method == "GET" && rest.size == 2 && rest[1] == "pending" -> if (session.role != "controller") {
                Reply(403, error("cette session ne contrôle plus ce PC", "control_not_active_controller"))
            } else Reply(200, JSONObject().put("requests",
                JSONArray(requests.values.filter { it.controller == sid && state(it) == "pending" }.map(::requestJson))))
            method == "GET" && rest.size == 2 -> {
                val request = requests[rest[1]]?.takeIf { it.spectator == sid } ?: return Reply(404, error("demande inconnue"))
                Reply(200, requestJson(request))
            }
            method == "POST" && rest.size == 3 && rest[2] in setOf("approve", "deny") -> {
                val request = requests[rest[1]]?.takeIf { it.controller == sid } ?: return Reply(404, error("demande inconnue"))
                when (state(request)) {
                    "expired" -> return Reply(410, error("demande expirée", "control_request_expired"))
                    "pending" -> {}
                    else -> return Reply(409, error("demande déjà traitée", "control_request_already_decided"))
                }
                if (rest[2] == "approve") {
                    request.state = "approved"
                    request.token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                } else {
                    request.state = "denied"
                }
                Reply(200, requestJson(request))
            }
            else -> Reply(404, error("route absente"))
        }
    }

    private fun state(r: Request): String =
        if (r.state in setOf("pending", "approved") && System.currentTimeMillis() - r.createdAt > REQUEST_TTL_MS) "expired" else r.state

    private fun requestJson(r: Request) = JSONObject()
        .put("request_id", r.id).put("requester_label", r.label).put("state", state(r))
        .put("expires_in_seconds", ((REQUEST_TTL_MS - (System.currentTimeMillis() - r.createdAt)) / 1000).coerceAtLeast(0))
        .apply { if (state(r) == "approved") put("transfer_token", r.token) }

    private fun launch(targetId: String): Window? {
        val app = catalog.firstOrNull { it.id == targetId && it.installed } ?: return null
        windows.firstOrNull { it.appId == app.id }?.let { it.minimized = false; return it }
        val hwnd = 2000 + nextId++
        return Window(hwnd, app.name, "${app.id}.exe", 5000 + hwnd.toInt(), app.id).also { windows += it }
    }

    private fun currentMonitor(): Int =
        sessions.values.firstOrNull { it.role == "controller" }?.monitor ?: virtual?.monitor ?: 0

    private fun monitorsJson(): JSONObject {
        val outputs = monitors.mapIndexed { i, (name, w, h) ->
            JSONObject().put("index", i).put("name", name).put("width", w).put("height", h).put("primary", i == 0)
                .put("display_kind", "physical").put("can_kill", false).put("capture_identity", "helio-$pcName-$i")
        } + listOfNotNull(virtual?.let { v ->
            JSONObject().put("index", v.monitor).put("name", "Écran virtuel Lume").put("width", v.m.width)
                .put("height", v.m.height).put("primary", false).put("display_kind", "virtual_lume")
                .put("can_kill", true).put("capture_identity", "helio-virtual-${v.id}")
        })
        return JSONObject().put("current", currentMonitor()).put("outputs", JSONArray(outputs))
    }

    private fun virtualDisplay(method: String, action: String, body: JSONObject): Reply = when {
        method == "GET" && action == "" -> Reply(200, JSONObject()
            .put("disponible", driverInstalled)
            .put("installable", !driverInstalled)
            .put("conseil", if (driverInstalled) JSONObject.NULL else "Installe le pilote d’écran virtuel Helio.")
            .put("ecrans", JSONArray(listOfNotNull(virtual?.let { v ->
                JSONObject().put("device", device(v)).put("description", "Écran virtuel Lume")
                    .put("width", v.m.width).put("height", v.m.height).put("refresh_hz", v.m.hz)
            })))
            .put("modes", JSONArray(modes.map {
                JSONObject().put("width", it.width).put("height", it.height).put("refresh_hz", it.hz).put("libelle", label(it))
            }))
            .put("resolutions", JSONArray(modes.groupBy { it.width to it.height }.map { (wh, list) ->
                JSONObject().put("width", wh.first).put("height", wh.second)
                    .put("refresh_rates", JSONArray(list.map { it.hz })).put("libelle", "${wh.first}×${wh.second}")
            }))
            .put("desktop_extend_enabled", desktopExtend)
            .apply { virtual?.let { put("active_session", virtualJson(it)) } })
        method == "POST" && action == "install" -> Reply(200, JSONObject().put("ok", true).put("deja", driverInstalled)
            .put("message", if (driverInstalled) "pilote déjà installé" else "pilote installé")
            .also { driverInstalled = true })
        method == "POST" && action == "start" -> startVirtual(body)
        method == "POST" && (action == "stop" || action == "release") -> {
            val stopped = virtual
            virtual = null
            Reply(200, JSONObject().put("ok", true).put("verified", true).put("restaure", stopped != null)
                .put("pnp_kill_enabled", false))
        }
        else -> Reply(404, error("route absente"))
    }

    private fun startVirtual(body: JSONObject): Reply {
        if (!driverInstalled) return Reply(409, error("Le pilote d’écran virtuel n’est pas installé."))
        if (virtual != null) return Reply(409, error("Un écran virtuel est déjà actif."))
        val mode = body.optString("mode")
        if (mode != "game_solo" && mode != "desktop_extend") return Reply(400, error("mode inconnu"))
        if (mode == "desktop_extend" && !desktopExtend) return Reply(403, error("extension du bureau non autorisée"))
        val m = modes.firstOrNull {
            it.width == body.optInt("width") && it.height == body.optInt("height") && it.hz == body.optInt("refresh_hz")
        } ?: return Reply(400, error("format d’écran non proposé"))
        val launched = body.optString("target_id").takeIf { it.isNotEmpty() }?.let {
            launch(it) ?: return Reply(400, error("cible inconnue ou non installée"))
        }
        val v = VirtualSession("v${nextId++}", mode, m, monitors.size, body.optString("client_id").ifEmpty { null },
            launched?.hwnd)
        virtual = v
        return Reply(200, JSONObject().put("ok", true).put("device", device(v)).put("monitor", v.monitor)
            .apply { launched?.let { put("lance", it.title) } }
            .put("session", virtualJson(v)))
    }

    private fun virtualJson(v: VirtualSession) = JSONObject().put("session_id", v.id).put("mode", v.mode)
        .put("width", v.m.width).put("height", v.m.height).put("refresh_hz", v.m.hz).put("monitor", v.monitor)
        .apply { v.clientId?.let { put("client_id", it) } }

    private fun device(v: VirtualSession) = "\\\\.\\DISPLAY${v.monitor + 1}"

    private fun label(m: Mode) = "${m.width}×${m.height} @ ${m.hz} Hz"

    private fun audioId(name: String) = "aud_" + sha256(name).take(24)

    private fun log(line: String) {
        journal += line
        if (journal.size > 1000) journal.removeAt(0)
    }

    private fun error(message: String, code: String? = null) =
        JSONObject().put("error", message).apply { code?.let { put("code", it) } }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private const val REQUEST_TTL_MS = 60_000L

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 9876
            println(HelioStandIn(port).start())
            Thread.currentThread().join()
        }
    }
}
