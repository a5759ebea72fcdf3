package cloud.miridex.lume

import android.os.SystemClock
import org.webrtc.PeerConnection

/**
 * Keeps per-stream cumulative baselines between polls so that each poll reports per-interval
 * deltas.
 */
class WebRtcSession(private val audioDiagnosticsEnabled: Boolean) {

    @Volatile private var audioLastSamplesAtMs = 0L
    @Volatile private var audioOutputStarted = false
    /**
     * These two accumulators are guarded by audioRmsLock.
     */
    private var audioRmsSamples = 0L
    private var audioRmsSumSquares = 0.0
    @Volatile private var derniereStats: Stats? = null
    private var lastAudioRmsLogAtMs = 0L
    private var lastStatsAt = 0L
    private var muet = false
    private var pc: PeerConnection? = null
    private val receiveFrameCadenceProbe = AndroidFrameCadenceProbe()
    private val presentationCadenceProbe = AndroidEglPresentationProbe()
    private val audioRmsLock = Any()
    private val bases = HashMap<String, BaseFlux>()
    private val audioBases = HashMap<String, BaseAudio>()

    /** interroge les stats PeerConnection, calcule fps + bitrate par delta */
    fun pollStats(onStats: (Stats) -> Unit) {
        val peerConnection = pc ?: return
        peerConnection.getStats { report ->
            if (pc !== peerConnection) return@getStats
            var nouvelle = Stats()
            // Maps each codec stats id to its mimeType so that the inbound video codecId can be
            // resolved.
            val codecs = report.statsMap.values
                .filter { it.type == "codec" }
                .mapNotNull { stat ->
                    (stat.members["mimeType"] as? String)?.let { stat.id to it }
                }
                .toMap()
            // 1. codec de la vidéo reçue (inbound-rtp kind=video)
            //    + 3. statut de la paire de candidats nominée (candidate-pair succeeded)
            var pair = "inconnu"
            // Without a nominated pair, these defaults remain: RTT is 0, the path is "inconnu" and
            // the latency is not measured.
            var roundTripTimeMs = 0.0
            var nombreVideos = 0
            var pairesNominees = 0
            var roundTripMesure = false
            for (sample in report.statsMap.values) {
                when (sample.type) {
                    "inbound-rtp" -> if (sample.members["kind"] == "audio") {
                        val base = audioBases.getOrPut(sample.id) { BaseAudio() }
                        val packetsReceived = (sample.members["packetsReceived"] as? Number)?.toLong() ?: 0L
                        val packetsLost = (sample.members["packetsLost"] as? Number)?.toLong() ?: 0L
                        val emittedCount = (sample.members["jitterBufferEmittedCount"] as? Number)?.toDouble() ?: 0.0
                        val jitterBufferDelay = (sample.members["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
                        val jitterBufferTargetDelay = (sample.members["jitterBufferTargetDelay"] as? Number)?.toDouble() ?: 0.0
                        val jitterBufferMinimumDelay = (sample.members["jitterBufferMinimumDelay"] as? Number)?.toDouble() ?: 0.0
                        val concealedSamples = (sample.members["concealedSamples"] as? Number)?.toLong() ?: 0L
                        val concealmentEvents = (sample.members["concealmentEvents"] as? Number)?.toLong() ?: 0L
                        val insertedSamples = (sample.members["insertedSamplesForDeceleration"] as? Number)?.toLong() ?: 0L
                        val removedSamples = (sample.members["removedSamplesForAcceleration"] as? Number)?.toLong() ?: 0L
                        // This is the divisor that averageDelta receives for all three audio
                        // jitter buffer averages, computed before the baseline is overwritten.
                        val emittedDelta = emittedCount - base.emitted
                        nouvelle = nouvelle.copy(
                            packetsAudioRecus = packetsReceived,
                            packetsAudioRecusDelta = (packetsReceived - base.packets).coerceAtLeast(0),
                            packetsAudioPerdusDelta = (packetsLost - base.lost).coerceAtLeast(0),
                            jitterAudioMs = ((sample.members["jitter"] as? Number)?.toDouble() ?: 0.0) * 1_000.0,
                            delaiTamponAudioMs = averageDelta(emittedDelta, jitterBufferDelay, base.delay),
                            delaiTamponCibleAudioMs = averageDelta(emittedDelta, jitterBufferTargetDelay, base.targetDelay),
                            delaiTamponMinimumAudioMs = averageDelta(emittedDelta, jitterBufferMinimumDelay, base.minimumDelay),
                            echantillonsDissimulesDelta = (concealedSamples - base.concealed).coerceAtLeast(0),
                            evenementsDissimulationDelta = (concealmentEvents - base.concealmentEvents).coerceAtLeast(0),
                            echantillonsInsereesDelta = (insertedSamples - base.inserted).coerceAtLeast(0),
                            echantillonsRetiresDelta = (removedSamples - base.removed).coerceAtLeast(0),
                        )
                        // Baselines are written only after the deltas above have been computed.
                        // Reordering these steps would make every delta 0.
                        base.packets = packetsReceived
                        base.lost = packetsLost
                        base.emitted = emittedCount
                        base.delay = jitterBufferDelay
                        base.targetDelay = jitterBufferTargetDelay
                        base.minimumDelay = jitterBufferMinimumDelay
                        base.concealed = concealedSamples
                        base.concealmentEvents = concealmentEvents
                        base.inserted = insertedSamples
                        base.removed = removedSamples
                    } else if (sample.members["kind"] == "video") {
                        // Every video stream overwrites the same fields in nouvelle, so with
                        // several streams only the last one in the report survives. fluxVideo
                        // still reports how many there were.
                        nombreVideos++
                        val base = bases.getOrPut(sample.id) { BaseFlux() }
                        val octets = (sample.members["bytesReceived"] as? Number)?.toLong() ?: 0L
                        val frames = (sample.members["framesDecoded"] as? Number)?.toLong() ?: 0L
                        val decodeTotal = (sample.members["totalDecodeTime"] as? Number)?.toDouble() ?: 0.0
                        val henumonums = sample.timestampUs
                        // timestampUs is in microseconds, so dt is in seconds. The 1 µs floor
                        // keeps dt above zero when the timestamp does not move. On a stream's
                        // first sample, horodatageUs is still 0, so dt is 0 and validMesure is
                        // false.
                        val dt = if (base.horodatageUs > 0.0) ((henumonums - base.horodatageUs).coerceAtLeast(1.0) / 1_000_000.0) else 0.0
                        val validMesure = base.horodatageUs > 0.0 && dt > 0.0
                        // Counters can go backwards when a stream restarts, so every delta is
                        // clamped at 0 instead of turning negative.
                        val deltaFrames = (frames - base.frames).coerceAtLeast(0)
                        val fps = if (validMesure) (deltaFrames / dt).toInt() else 0
                        val deltaOctets = (octets - base.bytes).coerceAtLeast(0)
                        // The integer division to whole kbits happens before dividing by dt. For
                        // example, 250_000 bytes over 2.0 s gives 2000 kbit / 2.0 = 1000 kbps.
                        val bitrate = if (validMesure) ((deltaOctets * 8 / 1000) / dt).toInt() else 0
                        // totalDecodeTime is in seconds. For example, 0.3 s over 60 frames gives 5
                        // ms per frame. This needs no validMesure, only at least one new frame.
                        val decodeMs = if (deltaFrames > 0) ((decodeTotal - base.decodeTotal) * 1000.0 / deltaFrames) else 0.0
                        // latence du rendu Android (jitter buffer) ≈ delta(jitterBufferDelay)/delta(emitted) : moyenne sur l'intervalle
                        val jbDelay = (sample.members["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
                        val jbEmittedCount = (sample.members["jitterBufferEmittedCount"] as? Number)?.toDouble() ?: 0.0
                        val deltaEmitted = jbEmittedCount - base.jbEmitted
                        val deltaJb = jbDelay - base.jbDelay
                        // Jitter buffer delay is a cumulative sum in seconds over emitted frames,
                        // so the interval average is the ratio of deltas. For example, 12.0→12.6 s
                        // over 1000→1030 emitted gives 0.6 / 30 × 1000 = 20 ms. A negative delta,
                        // such as after a counter reset, yields 0.
                        val delaiMs = if (validMesure && deltaEmitted > 0 && deltaJb >= 0) (deltaJb / deltaEmitted * 1000.0) else 0.0
                        val jbTargetDelay = (sample.members["jitterBufferTargetDelay"] as? Number)?.toDouble() ?: 0.0
                        val deltaJbTarget = jbTargetDelay - base.jbCible
                        val delaiCibleMs = if (validMesure && deltaEmitted > 0 && deltaJbTarget >= 0) {
                            deltaJbTarget / deltaEmitted * 1000.0
                        } else 0.0
                        // qualité, deltas par intervalle
                        val freezesTotal = (sample.members["totalFreezesDuration"] as? Number)?.toDouble() ?: 0.0
                        val freezeCountCumule = (sample.members["freezeCount"] as? Number)?.toLong() ?: 0L
                        val nackCumule = (sample.members["nackCount"] as? Number)?.toLong() ?: 0L
                        val pliCumule = (sample.members["pliCount"] as? Number)?.toLong() ?: 0L
                        val figelMsDelta = if (validMesure) ((freezesTotal - base.freezes).coerceAtLeast(0.0) * 1000).toInt() else 0
                        val freezeCountDelta = if (validMesure) (freezeCountCumule - base.freezeCount).coerceAtLeast(0) else 0L
                        val nackDelta = if (validMesure) (nackCumule - base.nack).coerceAtLeast(0) else 0L
                        val pliDelta = if (validMesure) (pliCumule - base.pli).coerceAtLeast(0) else 0L
                        val drop = (sample.members["framesDropped"] as? Number)?.toLong() ?: 0L
                        val loss = (sample.members["packetsLost"] as? Number)?.toLong() ?: 0L
                        val dropDelta = if (validMesure) (drop - base.drop).coerceAtLeast(0) else 0L
                        val lossDelta = if (validMesure) (loss - base.loss).coerceAtLeast(0) else 0L
                        val width = (sample.members["frameWidth"] as? Number)?.toInt() ?: 0
                        val height = (sample.members["frameHeight"] as? Number)?.toInt() ?: 0
                        val jitterMs = ((sample.members["jitter"] as? Number)?.toDouble() ?: 0.0) * 1000.0
                        val decoder = sample.members["decoderImplementation"] as? String ?: "?"
                        val videoCodecId = sample.members["codecId"] as? String
                        val observation = VideoMetricObservation.from(henumonums, sample.members)
                        // Availability is decided against the previous observation, which is
                        // replaced right after.
                        val metrics = observation.availableAfter(base.observation)
                        nouvelle = nouvelle.copy(
                            fps = fps,
                            bitrateKbps = bitrate,
                            largeurPx = width,
                            hauteurPx = height,
                            decodeMs = decodeMs,
                            delaiMs = delaiMs,
                            delaiCibleMs = delaiCibleMs,
                            jitterMs = jitterMs,
                            figelMsDelta = figelMsDelta,
                            figelsDelta = freezeCountDelta,
                            nackDelta = nackDelta,
                            pliDelta = pliDelta,
                            decimateDelta = dropDelta,
                            pertesRtpDelta = lossDelta,
                            codecVideo = receivedVideoCodec(videoCodecId, codecs),
                            decodeur = decoder,
                            metriquesDisponibles = metrics,
                        )
                        base.observation = observation
                        base.bytes = octets
                        base.frames = frames
                        base.decodeTotal = decodeTotal
                        base.horodatageUs = henumonums
                        base.jbDelay = jbDelay
                        base.jbEmitted = jbEmittedCount
                        base.jbCible = jbTargetDelay
                        base.freezes = freezesTotal
                        base.freezeCount = freezeCountCumule
                        base.nack = nackCumule
                        base.pli = pliCumule
                        base.drop = drop
                        base.loss = loss
                        // This is wall-clock time, refreshed only when a video stream is present
                        // in the report.
                        lastStatsAt = System.currentTimeMillis()
                    }
                    "candidate-pair" -> if (sample.members["state"] == "succeeded" && sample.members["nominated"] == true) {
                        pairesNominees++
                        // RTT du candidat nominé (secondes WebRTC → ms)
                        val rttSeconds = (sample.members["currentRoundTripTime"] as? Number)?.toDouble()
                        // A missing, NaN, infinite or negative RTT leaves the latency unmeasured.
                        roundTripMesure = rttSeconds != null &&
                            !rttSeconds.isInfinite() && !rttSeconds.isNaN() && rttSeconds >= 0
                        roundTripTimeMs = roundTripMesure.let { (sample.members["currentRoundTripTime"] as? Number)?.toDouble() ?: 0.0 } * 1000.0
                        val localCandidateId = sample.members["localCandidateId"] as? String
                        val remoteCandidateId = sample.members["remoteCandidateId"] as? String
                        val localCandidateType = localCandidateId
                            ?.let { id -> report.statsMap[id]?.members?.get("candidateType") as? String }
                        val remoteCandidateType = remoteCandidateId
                            ?.let { id -> report.statsMap[id]?.members?.get("candidateType") as? String }
                        // The protocol comes from the pair first, then from the local candidate,
                        // then from the remote candidate.
                        val transportProtocol = sample.members["protocol"] as? String
                            ?: localCandidateId?.let { id -> report.statsMap[id]?.members?.get("protocol") as? String }
                            ?: remoteCandidateId?.let { id -> report.statsMap[id]?.members?.get("protocol") as? String }
                        val protocol = (transportProtocol ?: "inconnu").uppercase()
                        // Relay on either side takes priority. Both sides must be host for LAN,
                        // and any other mix, such as srflx, counts as Direct.
                        pair = when {
                            localCandidateType == "relay" || remoteCandidateType == "relay" -> "Relais TURN/$protocol"
                            localCandidateType == "host" && remoteCandidateType == "host" -> "LAN direct"
                            else -> "Direct"
                        }
                    }
                }
            }
            // This is a monotonic clock, used both for signal freshness and for log throttling.
            val rmsNow = SystemClock.elapsedRealtime()
            // The sum and count are read and reset together under the lock, so each poll's RMS
            // covers only the samples since the previous poll. There is a signal only if samples
            // arrived and the last one is under 2.5 s old.
            val (audioRmsDbfs, audioSignal) = synchronized(audioRmsLock) {
                val signal = audioRmsSamples > 0 && rmsNow - audioLastSamplesAtMs < 2_500
                val value = AudioRms.dbfs(audioRmsSumSquares, audioRmsSamples)
                audioRmsSumSquares = 0.0
                audioRmsSamples = 0L
                value to signal
            }
            // Logging is throttled to at most once every 5 s of elapsedRealtime.
            if (audioDiagnosticsEnabled && rmsNow - lastAudioRmsLogAtMs >= 5_000) {
                lastAudioRmsLogAtMs = rmsNow
                DiagLog.add("audio-rms: Android après décodage rms=${"%.1f".format(audioRmsDbfs)} dBFS signal=${audioSignal && audioRmsDbfs > -60.0} sortie=$audioOutputStarted")
            }
            // Both probes are read at one instant, so their snapshots describe the same moment.
            val nanoTime = System.nanoTime()
            val frameCadenceSnapshot = receiveFrameCadenceProbe.snapshot(nanoTime)
            val presentationSnapshot = presentationCadenceProbe.snapshot(nanoTime)
            val frameCadenceSummary = frameCadenceSnapshot.summary
            val presentationSummary = presentationSnapshot.summary
            nouvelle = nouvelle.copy(
                rttMs = roundTripTimeMs,
                fluxVideo = nombreVideos,
                chemin = pair,
                voixRecue = audioDiagnosticsEnabled && audioSignal,
                sortieAudioDemarree = audioOutputStarted,
                voixSuspecte = audioDiagnosticsEnabled && audioSignal &&
                    audioOutputStarted && !muet && audioRmsDbfs > -60.0,
                audioRmsDbfs = audioRmsDbfs,
                androidDeadlineP50Ms = frameCadenceSummary?.p50Ms ?: 0.0,
                androidDeadlineP95Ms = frameCadenceSummary?.p95Ms ?: 0.0,
                androidDeadlineP99Ms = frameCadenceSummary?.p99Ms ?: 0.0,
                androidDeadlineMaxMs = frameCadenceSummary?.maxMs ?: 0.0,
                androidDeadlineLateCount = frameCadenceSummary?.lateCount ?: 0,
                androidEglSource = presentationSnapshot.source,
                androidEglAttached = presentationSnapshot.attached,
                androidEglSignalRecent = presentationSnapshot.eventCount > 0L,
                androidEglSignalAgeMs = presentationSnapshot.ageMs ?: -1L,
                androidEglPaintFps = presentationSummary?.fps ?: 0.0,
                androidEglPaintP50Ms = presentationSummary?.p50Ms ?: 0.0,
                androidEglPaintP95Ms = presentationSummary?.p95Ms ?: 0.0,
                androidEglPaintP99Ms = presentationSummary?.p99Ms ?: 0.0,
                androidEglPaintMaxMs = presentationSummary?.maxMs ?: 0.0,
                androidEglPaintLateCount = presentationSummary?.lateCount ?: 0,
                statsMesuresAtMs = rmsNow,
                since = System.currentTimeMillis(),
                latenceMesuree = roundTripMesure && pairesNominees == 1,
                pairesNominees = pairesNominees,
            )
            // éviter le rappel / la postée d'une session déjà fermée ou déplacée pendant le traitement des stats
            if (pc !== peerConnection) return@getStats
            // The latest stats are published before the callback runs, so a reader of
            // derniereStats sees at least what onStats received.
            derniereStats = nouvelle // dernière mesure
            onStats(nouvelle)
        }
    }

}
