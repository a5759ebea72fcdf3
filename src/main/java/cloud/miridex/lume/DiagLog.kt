package cloud.miridex.lume

import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Journal de diagnostic. Les lignes retenues sont poussées par lots, chaque seconde, vers le
 * journal central du client (/api/v1/logs/client) tant qu'une destination est rattachée.
 */
object DiagLog {
    /**
     * Cap shared by the local history and the unsent queue; when a 401st line arrives, the oldest
     * line is dropped from each.
     */
    private const val MAX_LINES = 400
    /**
     * Upper bound on one POST: a full queue of 400 lines drains in seven flushes, six of 60 lines
     * and one of 40.
     */
    private const val MAX_PER_FLUSH = 60

    /**
     * Recent history returned by snapshot; lines stay here even after they have been sent.
     */
    private val lines = ArrayDeque<String>()
    /**
     * Lines not yet taken by flush; both deques and the formatter are touched only while holding
     * lock.
     */
    private val pending = ArrayDeque<String>()
    private val lock = Any()
    private val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * A single daemon thread runs each flush in turn, so batches never overlap, and the thread
     * does not keep the process alive.
     */
    private val io = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "lume-diag").apply { isDaemon = true } }
    /**
     * Read by flush on the executor thread and written by attach and detach from the callers'
     * threads.
     */
    @Volatile
    private var target: ConnectionTarget? = null
    @Volatile
    private var started = false
    /**
     * Label put in every stamped line; it falls back to "?" when the model is null.
     */
    private var etiquette: String = Build.MODEL ?: "?"

    /**
     * Copies under the lock, so later adds cannot change the list the caller gets.
     */
    fun snapshot(): List<String> = synchronized(lock) { lines.toList() }

    fun add(line: String) {
        // Le jeton relais ne doit jamais apparaître dans logcat ni dans les lignes renvoyées au serveur.
        val safeLine = redactRelayToken(line)
        val stamped: String
        synchronized(lock) {
            // Stamped under the lock: the shared formatter is not thread-safe, and lines keep
            // their stamps' order.
            stamped = "${ts.format(Date())} [$etiquette] $safeLine"
            lines.addLast(stamped)
            while (lines.size > MAX_LINES) lines.removeFirst()
            pending.addLast(stamped)
            while (pending.size > MAX_LINES) pending.removeFirst()
        }
        // Logcat is written outside the lock, so the lock is held only while the queues are
        // updated.
        Log.d("LumeDiag", stamped)
    }

    /** Rattache la destination serveur. Avec un accès ami, on ne pousse rien. */
    fun attach(connectionTarget: ConnectionTarget) {
        // With a friend grant the target is cleared, so a destination attached earlier also stops
        // receiving lines.
        if (connectionTarget.friendGrant() != null) {
            target = null
            return
        }
        target = connectionTarget
        // The schedule is created only on the first accepted attach; later attach and detach calls
        // only swap the target that each tick reads.
        if (!started) {
            started = true
            // Fixed delay counts from the end of each run, so a slow POST bounded by the two 4000
            // ms timeouts pushes the next flush several seconds later.
            io.scheduleWithFixedDelay({ flush() }, 1, 1, TimeUnit.SECONDS)
        }
    }

    fun detach() {
        target = null
    }

    /** Envoie au serveur un lot de lignes en attente ; les erreurs sont ignorées. */
    private fun flush() {
        // Reading target once keeps the URL and the ticket from the same destination, even if
        // detach runs meanwhile.
        val t = target ?: return
        val baseUrl = t.baseUrl()
        val batch = synchronized(lock) {
            if (pending.isEmpty()) return
            val take = minOf(pending.size, MAX_PER_FLUSH)
            // Lines leave pending before the request is made and are not put back, whatever the
            // outcome.
            ArrayList<String>(take).apply { repeat(take) { add(pending.removeFirst()) } }
        }
        runCatching {
            val body = JSONObject().put("lines", JSONArray(batch)).put("source", "android").toString().toByteArray()
            val conn = (URL("$baseUrl/api/v1/logs/client").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                t.bearerTicket()?.let { setRequestProperty("Authorization", "Bearer $it") }
                connectTimeout = 4000
                readTimeout = 4000
                doOutput = true
            }
            try {
                conn.outputStream.use { it.write(body) }
                // Reading the status makes the connection send the body and wait for the reply
                // before disconnect closes it.
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Journalise une ligne de santé du flux WebRTC : débit, réseau, cadence vidéo, présentation
     * à l'écran et état de l'audio.
     */
    fun stats(s: WebRtcSession.Stats, audible: Boolean, audioPackets: Long) {
        // An unmeasured audio track reports non_mesure even when audible is true; otherwise
        // audible chooses between signal and silence.
        val audio = when {
            !s.audioMeasured -> "non_mesure"
            audible -> "signal"
            else -> "silence"
        }
        // One line carries every metric as key=value pairs; fractional values are rounded by
        // format to zero or one decimal.
        add(
            "webrtc stats fps=${s.fps} kbps=${s.kbps} dim=${s.width}x${s.height} loss=${s.packetsLost} " +
                "rtt=${"%.0f".format(s.rttMs)} jbNow=${"%.0f".format(s.jitterMs)} jbCible=${"%.0f".format(s.jitterCibleMs)} " +
                "decMs=${"%.1f".format(s.decodeMs)} drop=${s.framesDropped} gel=${s.gelMs}ms/${s.gels} " +
                "nack=${s.nacks} pli=${s.plis} codec=${s.codec} " +
                "cadSrc=video-sink " +
                "cadP50=${"%.1f".format(s.cadenceP50Ms)} cadP95=${"%.1f".format(s.cadenceP95Ms)} " +
                "cadP99=${"%.1f".format(s.cadenceP99Ms)} cadMax=${"%.1f".format(s.cadenceMaxMs)} " +
                "cadLate=${s.cadenceLate} " +
                "paintSrc=${s.presentationSource} paintSeen=${s.presentationObserved} " +
                "paintAge=${s.presentationAgeMs} paintFps=${"%.1f".format(s.presentationFps)} " +
                "paintP50=${"%.1f".format(s.presentationP50Ms)} paintP95=${"%.1f".format(s.presentationP95Ms)} " +
                "paintP99=${"%.1f".format(s.presentationP99Ms)} paintMax=${"%.1f".format(s.presentationMaxMs)} " +
                "paintLate=${s.presentationLate} " +
                "aLost=${s.audioLostDelta} aJit=${"%.1f".format(s.audioJitterMs)} " +
                "aJb=${"%.1f".format(s.audioJitterBufferMs)} aTgt=${"%.1f".format(s.audioJitterTargetMs)} " +
                "aMin=${"%.1f".format(s.audioJitterMinimumMs)} aCon=${s.audioConcealedDelta}/" +
                "${s.audioConcealmentEventsDelta} " +
                "aIns=${s.audioInsertedDelta} aRem=${s.audioRemovedDelta} " +
                "aud=$audio aRtp=$audioPackets aRms=${"%.1f".format(s.audioRmsDbfs)} aOut=${s.audioOutputStarted} dec=${s.decoder}",
        )
    }
}
