/*
 * Refreshes the session HUD every 1000 ms. It polls the current session's stats, logs them,
 * derives a quality verdict, then on the UI thread updates window-command permission, the desktop
 * touch video size and the HUD text. The session and sessionUiGeneration are captured before
 * polling and checked again inside the posted block. This way, results that arrive after a session
 * switch, a new generation or a user stop are dropped.
 */
package cloud.miridex.lume

import android.os.SystemClock

class HudTickRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        val activeSession = activity.session
        // Captured now because pollStats answers later, and the posted block compares against
        // these values.
        val activeGeneration = activity.sessionUiGeneration
        // With no session, the ?. call skips polling, but the tick is still rescheduled below.
        activeSession?.pollStats { s ->
            DiagLog.stats(s, s.audioAudible, s.audioPackets)
            // Warns only when audio was measured, judged not audible, and yet packets arrived.
            if (s.audioMeasured && !s.audioAudible && s.audioPackets > 0) {
                DiagLog.add("audio: ⚠️ PCM décodé silencieux (aRtp=${s.audioPackets}, rms=${"%.1f".format(s.audioRmsDbfs)} dBFS) → comparer au RMS Helio")
            }
            // bytesReceived is a presence flag, not a count: it is 1 whenever kbps is positive,
            // otherwise 0.
            val q = SessionQualityExplainer.explain(
                SessionQualitySample(
                    connected = activeSession.estConnectee(),
                    hasVideoDimensions = s.width > 0 && s.height > 0,
                    path = s.path,
                    videoCodecImpl = s.codec,
                    decoder = s.decoder,
                    fps = s.fps,
                    bytesReceived = if (s.kbps > 0) 1L else 0L,
                    packetsLost = s.packetsLost,
                    nackCount = s.nacks,
                    freezeCount = s.gels,
                    totalFreezeMs = s.gelMs,
                    jitterMs = s.jitterMs,
                    decodeMs = s.decodeMs,
                    remoteVideoTransceivers = s.videoStreams,
                ),
            )
            activity.ui.post {
                // Any change of session object or generation, or a user stop, makes this poll
                // result stale.
                if (activity.session !== activeSession || activeGeneration != activity.sessionUiGeneration || activity.userStopped) {
                    return@post
                }
                // Les commandes de fenêtre ne sont autorisées que pour la route en cours.
                activity.runningRoute?.takeIf { activity.routeCourante(it) }
                    ?.let { activity.runningAppsPanel.setControlAllowed(activity.commandeFenetreAutorisee(it)) }
                // Each poll passes the remote video size to desktop touch; a zero size passes
                // through as is.
                activity.desktopTouch.setRemoteVideoWidth(s.width)
                activity.desktopTouch.setRemoteVideoHeight(s.height)
                activity.hud.text = buildString {
                    append("${q.title} [${q.code}]\n")
                    append("${q.detail}\n")
                    q.action?.let { append("$it\n") }
                    // kbps / 1000.0 gives Mbps, so 12500 kbps shows as 12.5. take(28) trims the
                    // whole size, fps and rate text to 28 characters before " Mbps" is appended.
                    append("${s.width}x${s.height} · ${s.fps} fps · ${s.kbps / 1000.0}".take(28))
                    append(" Mbps\n")
                    append("codec ${s.codec} · ${s.decoder}\n")
                    append("décode ${"%.1f".format(s.decodeMs)} ms · ")
                    append("jitter ${"%.0f".format(s.jitterMs)} ms · ")
                    append("rtt ${"%.0f".format(s.rttMs)} ms\n")
                    append("perdus ${s.packetsLost} · sautés ${s.framesDropped}\n")
                    // The cadence line appears only once a positive p95 exists.
                    if (s.cadenceP95Ms > 0.0) {
                        append("réception p95 ${"%.1f".format(s.cadenceP95Ms)} ms")
                        append(" · retards ${s.cadenceLate}\n")
                    }
                    when {
                        // Checked in order. A positive fps wins. Otherwise, an observed
                        // presentation older than 3000 ms counts as stopped; observed and attached
                        // counts as measuring; attached alone counts as waiting.
                        s.presentationFps > 0.0 -> {
                            append("présentation EGL ${"%.1f".format(s.presentationFps)} fps")
                            append(" · p95 ${"%.1f".format(s.presentationP95Ms)} ms\n")
                        }
                        s.presentationObserved && s.presentationAgeMs > 3_000L ->
                            append("présentation EGL · arrêtée depuis ${s.presentationAgeMs} ms\n")
                        s.presentationAttached && s.presentationObserved ->
                            append("présentation EGL · mesure en cours\n")
                        s.presentationAttached -> append("présentation EGL · en attente d'image\n")
                        else -> append("présentation · indisponible\n")
                    }
                    // Unmeasured audio is labelled as such rather than as silence. The dBFS value
                    // is added only when measured.
                    val audio = when {
                        !s.audioMeasured -> "NON MESURÉ"
                        s.audioAudible -> "SIGNAL"
                        else -> "SILENCE"
                    }
                    append("son $audio · ${s.audioPackets} paq.")
                    if (s.audioMeasured) append(" · ${"%.1f".format(s.audioRmsDbfs)} dBFS")
                    // The buffer line appears only when the jitter buffer is positive.
                    if (s.audioJitterBufferMs > 0.0) {
                        append("\ntampon audio ${"%.0f".format(s.audioJitterBufferMs)} ms")
                        append(" · cible ${"%.0f".format(s.audioJitterTargetMs)}")
                    }
                    // Le relevé présenté : actualité des mesures, image, chemin, décodeur, valeurs étiquetées.
                    val p = SessionStatsPresentation.from(s, SystemClock.elapsedRealtime(), activeSession.estConnectee())
                    append("\n\n${p.freshness}\n${p.image}\nChemin : ${p.path} · décodeur : ${p.decoder}")
                    p.values.forEach { (label, value) -> append("\n$label : $value") }
                }
            }
        }
        // Rescheduled on every run, whether or not a session or poll result exists.
        activity.ui.postDelayed(this, 1000)
    }
}
