package cloud.miridex.lume

import java.util.HashMap

class WebRtcSession {
    /** lume-auto: si un hostDeviceId connu possède déjà une preuve valide pour ce client,
     *  applique le pipeline que cette preuve autorise. Les choix
     *  utilisateur explicites gardent toujours la priorité sur lume-auto. */
    private suspend fun resolveLumeAutoForOffer(
        streaming: AndroidStreamPreferences,
        identity: NativeHostIdentity,
        profile: DeviceProfile,
        quality: QualityPreset,
        fpsOverride: Int?,
        bitrateOverrideKbps: Int?,
        pacerMultiplierMilli: Int?,
        diagnosticTag: String?,
    ): NativeLumeAutoDecision {
        val hasManualOverride = nativeLumeAutoHasManualOverride(
            encoder = streaming.encoder,
            codec = streaming.codec,
            transport = streaming.transport,
            quality = quality,
            fpsOverride = fpsOverride,
            bitrateOverrideKbps = bitrateOverrideKbps,
            pacerMultiplierMilli = pacerMultiplierMilli,
            diagnosticTag = diagnosticTag,
        )
        val hostDeviceId = lumeAutoHostDeviceId
        val capabilities = NativeCodecCapabilities.current()
        val clientFingerprint = nativeLumeAutoClientFingerprint(profile, capabilities)
        // Lume-auto off, any manual override, or no known host id each end here with no proof
        // lookup; the host fingerprint, agent version and proof all go in as null.
        if (!streaming.lumeAuto || hasManualOverride || hostDeviceId.isNullOrBlank()) {
            val decision = resolveNativeLumeAutoDecision(
                lumeAutoEnabled = streaming.lumeAuto,
                hasManualOverride = hasManualOverride,
                hostDeviceId = hostDeviceId,
                hostFingerprint = null,
                agentVersion = null,
                clientFingerprint = clientFingerprint,
                currentCapabilities = capabilities,
                proof = null,
            )
            // Nothing is logged when lume-auto is off, so sessions that never opted in write no
            // lume-auto lines.
            if (streaming.lumeAuto) {
                DiagLog.add("lume-auto: aucun override reason=${decision.reason.name.lowercase()}")
            }
            return decision
        }
        // While the GPU probe runs, the proof store is not read and the decision gets no proof, so
        // no stored proof applies until the probe ends.
        if (identity.capabilityProbeInProgress) {
            val decision = resolveNativeLumeAutoDecision(
                lumeAutoEnabled = true,
                hasManualOverride = false,
                hostDeviceId = hostDeviceId,
                hostFingerprint = identity.hardwareFingerprint,
                agentVersion = identity.agentVersion,
                clientFingerprint = clientFingerprint,
                currentCapabilities = capabilities,
                proof = null,
            )
            DiagLog.add("lume-auto: preuve differee pendant la sonde GPU de Helio")
            return decision
        }
        // Proofs are keyed by host id and client fingerprint, so any change in profile or codec
        // capabilities misses the stored proof.
        val proof = lumeAutoProofStore.find(hostDeviceId, clientFingerprint)
        if (proof == null) {
            // With no stored proof, the fixed "non-sonde" values replace the identity's
            // fingerprint and agent version.
            val decision = resolveNativeLumeAutoDecision(
                lumeAutoEnabled = true,
                hasManualOverride = false,
                hostDeviceId = hostDeviceId,
                hostFingerprint = "non-sonde",
                agentVersion = "non-sonde",
                clientFingerprint = clientFingerprint,
                currentCapabilities = capabilities,
                proof = null,
            )
            DiagLog.add("lume-auto: aucun override reason=${decision.reason.name.lowercase()}")
            return decision
        }
        val decision = resolveNativeLumeAutoDecision(
            lumeAutoEnabled = true,
            hasManualOverride = false,
            hostDeviceId = hostDeviceId,
            hostFingerprint = identity.hardwareFingerprint,
            agentVersion = identity.agentVersion,
            clientFingerprint = clientFingerprint,
            currentCapabilities = capabilities,
            proof = proof,
        )
        if (decision.applied) {
            // Throws if an applied decision has no pipeline, so the resolver must always set one
            // when applied is true.
            val pipeline = requireNotNull(decision.pipeline)
            DiagLog.add(
                "lume-auto: preuve appliquee source=${proof.source} encoder=${pipeline.encoder} codec=${pipeline.codec} " +
                    "capture=${pipeline.capture} fps=${pipeline.fps} bitrate=${pipeline.bitrateKbps} " +
                    "maxWidth=${pipeline.maxWidth} softwareNative=${pipeline.softwareNativeCapture}",
            )
        } else {
            DiagLog.add("lume-auto: preuve ignoree reason=${decision.reason.name.lowercase()}")
        }
        return decision
    }

    private var lastStatsAt = 0L
    /** Dernière stats connue. */
    fun derniereStats(): Stats? = derniereStats
    /** Reset des dernières stats et des bases. */
    private fun reinitialiserBasesStats() {
        derniereStats = null
        bases.clear()
        audioBases.clear()
        lastStatsAt = 0
    }

    /**
     * Volatile so derniereStats() sees the latest reference from any thread; the maps and
     * lastStatsAt are not.
     */
    @Volatile private var derniereStats: Stats? = null
    private var lumeAutoHostDeviceId: String? = null
    private val lumeAutoProofStore: AndroidLumeAutoProofStore
    private val bases = HashMap<String, BaseFlux>()
    private val audioBases = HashMap<String, BaseAudio>()

}
