/*
 * Tracks one 600-second run from host status checks and receiver stats, and decides whether it
 * proves capacity. host() is meant to be called at least every 15 s; each call checks the host
 * identity and the gap since the last check. sample() adds accepted stats to the overall aggregate
 * and to one of five 120-second slices. Every breach goes through fail(), which keeps only the
 * first reason. qualified(), proof() and report() read this shared state and can be called at any
 * point in the run.
 */
package cloud.miridex.lume

import org.json.JSONObject
import java.time.Instant

/** Ten-minute native capacity test, measured in five two-minute slices. */
internal class NativeMatteo7Run(val startedUtcMs: Long) {
    companion object {
        const val DURATION_MS = 600_000L
        /**
         * Picks the text by elapsed time: under 120000 ms, then under 480000 ms, then the rest, so
         * 300000 ms gets the middle instruction.
         */
        fun instruction(elapsedMs: Long): String = when {
            elapsedMs < 120_000 -> "Garde le test ouvert. Affiche le jeu et une scène animée ; ne change pas de réseau."
            elapsedMs < 480_000 -> "Joue dans la scène habituelle. N'éteins pas l'appareil : le test continue."
            else -> "Dernières minutes : garde la même scène. Attends le bilan avant de quitter."
        }
    }

    /**
     * Slice i covers i*120000 up to (i+1)*120000 ms, so slice 2 is 240000 to 360000.
     */
    val slices = (0..4).map { NativeLatencySlice(it, it * 120_000L, (it + 1) * 120_000L) }
    private val gate = NativeLatencySampleGate<WebRtcSession.Stats>()
    var all = NativeLatencyAggregate()
        private set
    /**
     * Identity from the first host check; every later check is compared against it.
     */
    private var firstIdentity: NativeHostIdentity? = null
    var hostChecks = 0
        private set
    /**
     * -1 means no host check yet, which selects the first-check rule instead of the gap rule.
     */
    private var lastHostMs = -1L
    var failure: String? = null
        private set
    /**
     * Per-slice count of samples with fps above zero, indexed like slices.
     */
    private val movingSamples = IntArray(5)

    /**
     * The first reason wins, so the report shows the earliest cause even after later breaches.
     */
    fun fail(reason: String) { if (failure == null) failure = reason }

    fun host(status: JSONObject, elapsedMs: Long) {
        val id = nativeHostIdentityFromJson(status)
        if (id.hardwareFingerprint.isNullOrBlank() || id.agentVersion.isBlank() || id.capabilityProbeInProgress ||
            !nativeMatteo7BackendMatches(status)) fail("Backend MF unique ou identité Helio non prouvés")
        firstIdentity?.let { if (it.hardwareFingerprint != id.hardwareFingerprint || it.agentVersion != id.agentVersion) fail("Identité Helio modifiée pendant le test") }
        // Checks at 10000 and then 26000 ms leave a 16000 ms gap, which fails the run.
        if (lastHostMs >= 0 && elapsedMs - lastHostMs > 15_000) fail("Trou de contrôle Helio supérieur à 15 s")
        if (lastHostMs < 0 && elapsedMs > 15_000) fail("Premier contrôle Helio trop tardif")
        // Stored even when this check failed; later calls keep the first value.
        firstIdentity = firstIdentity ?: id
        lastHostMs = elapsedMs
        hostChecks++
    }

    fun sample(stats: WebRtcSession.Stats, elapsedMs: Long) {
        // The range check also bounds the slice index: 600000 ms would give index 5, past the five
        // slices.
        if (!gate.accept(stats) || elapsedMs !in 0..<DURATION_MS) return
        // A wrong stream count or codec marks the run failed, but the sample is still recorded.
        if (stats.videoStreams != 1 || !stats.codec.equals("H264", ignoreCase = true)) fail("Flux ou codec reçu non conforme")
        val sample = NativeLatencySample(stats.fps.toDouble(), stats.rttMs, stats.jitterReseauMs, stats.jitterMs, stats.jitterCibleMs,
            stats.decodeMs, stats.kbps, stats.packetsLost, stats.nacks, stats.plis, stats.gels, stats.gelMs.toLong(),
            stats.framesDropped, stats.path, stats.codec)
        all = all.add(sample)
        // 250000 ms / 120000 gives slice 2.
        val index = (elapsedMs / 120_000L).toInt()
        slices[index].add(sample, elapsedMs)
        if (stats.fps > 0) movingSamples[index]++
    }

    /**
     * 40 checks matches 600 s at one check per 15 s, and a last check at or after 585000 ms keeps
     * the final gap within 15 s. Each slice must also be usable and contain a sample with motion.
     */
    fun qualified(elapsedMs: Long): Boolean = failure == null && elapsedMs >= DURATION_MS &&
        hostChecks >= 40 && lastHostMs >= DURATION_MS - 15_000 &&
        slices.all { it.isUsable() } && movingSamples.all { it > 0 } && all.samples > 0

    /**
     * Returns null unless the run qualifies and an identity exists; a null fingerprint becomes
     * empty, and takeIf drops a proof that is not structurallyValid.
     */
    fun proof(host: String, client: String, elapsedMs: Long): NativeLumeAutoProof? {
        if (!qualified(elapsedMs)) return null
        val id = firstIdentity ?: return null
        return NativeLumeAutoProof(host, id.hardwareFingerprint.orEmpty(), id.agentVersion, client, MATTEO7_PIPELINE,
            System.currentTimeMillis(), "matteo7-capacity-native").takeIf { it.structurallyValid }
    }

    fun report(elapsedMs: Long, device: String): String = buildString {
        appendLine("LUME — TEST MATTÉO 7 NATIF · MEDIA FOUNDATION · 10 min")
        appendLine("Début UTC: ${Instant.ofEpochMilli(startedUtcMs)} · client: $device")
        appendLine("H264/MF · 1280 max · 30 fps · 6000 kbps · réseau Auto · audio OFF")
        appendLine("Durée mesurée: ${elapsedMs / 1000}s · contrôles hôte: $hostChecks")
        appendLine("Helio: ${firstIdentity?.agentVersion ?: "inconnu"} · backend attendu: ffmpeg_mf unique")
        appendLine("Tranches exploitables: ${slices.count { it.isUsable() }}/5 · tranches avec images: ${movingSamples.count { it > 0 }}/5")
        appendLine("Capacité MF: ${if (qualified(elapsedMs)) "PROUVÉE pour ce profil" else "NON PROUVÉE"}")
        appendLine("Qualité Lume Auto: non qualifiée par ce test")
        // With no failure, the run ended by "chrono" only once elapsed reaches the duration;
        // otherwise it reads as an interruption.
        appendLine("Fin: ${failure ?: if (elapsedMs >= DURATION_MS) "chrono" else "interruption"}")
        // The minimum is shown only when at least one sample exists, because it has no meaning
        // with zero samples.
        appendLine("FPS moyen: ${all.fpsAverage} · minimum: ${if (all.samples > 0) all.fpsMin else "?"}")
        appendLine("Gels: ${slices.sumOf { it.freezes }} / ${slices.sumOf { it.freezeMs }} ms · pertes: ${all.lost}")
        appendLine("Voie: ${all.dominantPath} · décodage moyen: ${all.decodeAverage} ms")
        slices.forEach { appendLine(it.reportLine()) }
        appendLine("Pas de mesure verre-à-verre ; son à vérifier en session normale.")
    }
}
