package cloud.miridex.lume

import android.content.Context
import android.util.Log
import org.webrtc.DataChannel
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class WebRtcSession(private val context: Context, private val onState: (String) -> Unit) {

    private var activeSessionId: String? = null
    private var candidatsVus = 0
    @Volatile private var connectionEstablished = false
    private var factory: PeerConnectionFactory? = null
    private var firstFrameSignalled = false
    private var hostIdentityScope: String? = null
    private var imagesRecues = 0L
    private var inputChannel: DataChannel? = null
    private var inputControlChannel: DataChannel? = null
    @Volatile private var inputControlReady = false
    private var lastOfferScope: String? = null
    private var lastOfferSessionId: String? = null
    private var latestHostIdentity: NativeHostIdentity? = null
    @Volatile private var legacyDiscreteInputUsed = false
    private var lumeAutoEnabled = false
    private var lumeAutoHostDeviceId: String? = null
    private var mfCapacityReplayEnabled = false
    private var nextControlTransferToken: String? = null
    private var pc: PeerConnection? = null
    private var renderer: SurfaceViewRenderer? = null
    private val discoveryIceOnlyEnabled: Boolean
    private val connectionAttempts: NativeConnectionAttempts
    private var encoderPreference: String
    private var codecPreference: String
    private var transportPreference: String
    private var audioJitterPreference: String
    private var receiverRole: NativeReceiverRole
    private val receiveFrameCadenceProbe: AndroidFrameCadenceProbe
    private val presentationCadenceProbe: AndroidEglPresentationProbe
    private var iceComplete: CompletableDeferred<Unit>

    fun attachRenderer(view: SurfaceViewRenderer) {
        renderer = view
        val attach = presentationCadenceProbe.attach(view) { DiagLog.add(it) }
        DiagLog.add("presentation-probe: " + if (attach.attached) "attachée source=${attach.reason} (soumission EGL, pas photons/vsync)" else "indisponible reason=${attach.reason} (vidéo inchangée)")
    }

    fun detachRenderer() {
        presentationCadenceProbe.detach()
        renderer = null
    }

    internal suspend fun connect(
        target: ConnectionTarget,
        signaling: SignalingClient,
        profile: DeviceProfile,
        preferredCodec: String = CodecSupport.preferred(),
        monitor: Int? = null,
        qualite: QualityPreset = QualityPreset.AUTO,
        extraIceServers: List<IceServerSpec> = emptyList(),
        fpsOverride: Int? = null,
        bitrateOverrideKbps: Int? = null,
        pacerMultiplierMilli: Int? = null,
        audioDisabled: Boolean = false,
        audioOutputId: String = "default",
        diagnosticTag: String? = null,
        matteo7: Boolean = false,
        advancedVideoMode: AdvancedVideoMode? = null,
        streamPreferencesOverride: AndroidStreamPreferences? = null
    ): String {
        val connectionAttempt = connectionAttempts.begin()
        // Throws IllegalArgumentException before any network or WebRTC work when matteo7 is
        // combined with a friend grant.
        require(!matteo7 || target.friendGrant() == null) { "Test Mattéo indisponible pendant Friends" }
        // Precedence: matteo7 forces default preferences, then the explicit override, then the
        // stored fields.
        val preferences =
            when {
                matteo7 -> AndroidStreamPreferences()
                streamPreferencesOverride == null ->
                    AndroidStreamPreferences(
                        encoderPreference,
                        codecPreference,
                        transportPreference,
                        audioJitterPreference,
                        lumeAutoEnabled,
                        mfCapacityReplayEnabled
                    )
                else -> streamPreferencesOverride
            }
        IceServerPolicy.requireTransport(preferences.transport, extraIceServers)
        // Host identity state is cleared before the fetch, so a failed or Friends preflight never
        // leaves the previous host's identity in place.
        connectionEstablished = false
        latestHostIdentity = null
        hostIdentityScope = null
        // Friends sessions skip the host inventory and use an empty identity. hostIdentityScope
        // then stays null.
        val hostIdentity =
            if (target.friendGrant() != null) {
                DiagLog.add("preflight Helio: session Friends, inventaire hote masque")
                NativeHostIdentity(
                    agentVersion = "",
                    capabilities = null
                )
            } else
                signaling.fetchHostIdentity(target).also { identity ->
                requireNativeHostCapture(identity)
                hostIdentityScope = target.baseUrl()
                latestHostIdentity = identity
                DiagLog.add(
                    "preflight Helio: version=${identity.agentVersion.ifBlank { "inconnue" }} " +
                        "capture=${identity.capabilities?.screenCapture ?: "legacy"} " +
                        "probe=${identity.capabilityProbeInProgress} multi=${identity.webrtcMultiReceiver}"
                )
            }
        // Every check after a suspension point throws if a newer connect() has begun, so a
        // superseded attempt never touches pc or session state.
        connectionAttempts.requireCurrent(connectionAttempt)
        // Reconstruit la fabrique si elle a été perdue.
        if (factory == null) {
            DiagLog.add("webrtc: fabrique absente — reconstruction")
            initFactory()
        }
        val fabrique = checkNotNull(factory) { "fabrique WebRTC indisponible" }

        // Serveurs STUN sauf en mode découverte seule, puis serveurs ICE explicites.
        val iceCatalog = buildList {
            if (!IceServerPolicy.discoveryOnly(
                    instrumentationValue = if (discoveryIceOnlyEnabled) "true" else null,
                    hasExplicitIceServers = extraIceServers.isNotEmpty()
                )
            ) {
                LumeConfig.STUN_SERVERS.forEach { url ->
                    add(PeerConnection.IceServer.builder(url).createIceServer())
                }
            }
            IceServerPolicy.selectServers(preferences.transport, extraIceServers)
                .forEach { spec ->
                    add(
                        PeerConnection.IceServer.builder(spec.urls)
                            .setUsername(spec.username ?: "")
                            .setPassword(spec.credential ?: "")
                            .createIceServer()
                    )
                }
        }
        val rtc =
            PeerConnection.RTCConfiguration(iceCatalog).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                // With "relay", only TURN candidates are gathered, so the srflx/relay wait below
                // ends on the first relay candidate.
                if (preferences.transport == "relay") {
                    // Relais TURN uniquement.
                    iceTransportsType = PeerConnection.IceTransportsType.RELAY
                }
                // Tampon de gigue audio : sans maxPackets, défaut libwebrtc inchangé.
                val jitterProfile = AndroidAudioJitterProfile.fromKey(preferences.audioJitter)
                // The jitter buffer settings are applied only when the profile sets maxPackets.
                // Otherwise both library defaults stay untouched.
                jitterProfile.maxPackets?.let { maxPackets ->
                    audioJitterBufferMaxPackets = maxPackets
                    audioJitterBufferFastAccelerate = jitterProfile.fastAccelerate
                }
            }
        DiagLog.add(
            "webrtc: transport Labo=${preferences.transport}, ICE=${iceCatalog.size}, " +
                "audio-jitter=${
                    AndroidAudioJitterProfile.fromKey(preferences.audioJitter).let { profile ->
                        if (profile.maxPackets == null) "auto (défaut libwebrtc inchangé)"
                        else "${profile.key} max=${profile.maxPackets} fast=${profile.fastAccelerate}"
                    }
                }"
        )
        // The previous connection is closed before a new one replaces it. runCatching keeps a
        // failing close from aborting the new attempt.
        pc?.let {
            DiagLog.add("webrtc: fermeture de la connexion précédente avant la nouvelle")
            runCatching { it.close() }
        }
        pc = null
        candidatsVus = 0
        firstFrameSignalled = false
        imagesRecues = 0
        receiveFrameCadenceProbe.reset()
        presentationCadenceProbe.resetSession()
        reinitialiserBasesStats()

        // Each attempt gets its own deferred, handed to its own observer, so an old connection's
        // gathering cannot complete this wait.
        val gathering = CompletableDeferred<Unit>()
        iceComplete = gathering
        pc =
            fabrique.createPeerConnection(rtc, PcObserver(gathering))
                ?: error("createPeerConnection a renvoyé null")

        // Réception seule : vidéo, et audio sauf s'il est désactivé.
        val recvOnly =
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        pc?.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, recvOnly)
        if (!audioDisabled) pc?.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, recvOnly)

        // DataChannel d'entrée ; les spectateurs n'ouvrent pas de contrôle.
        inputChannel =
            if (getCanControl()) {
                // Unordered with maxRetransmits = 0, lost input messages are neither resent nor
                // reordered. Ordered delivery is kept for input-control.
                pc?.createDataChannel(
                    "input",
                    DataChannel.Init().apply { ordered = false; maxRetransmits = 0 }
                )?.also { it.registerObserver(InputChannelObserver()) }
            } else {
                DiagLog.add("multi-recepteur: spectateur sans DataChannel input")
                null
            }
        // These flags are reset before the new channels exist, so state from a previous session
        // cannot mark the new control channel ready.
        inputControlReady = false
        legacyDiscreteInputUsed = false
        // Canal de contrôle fiable et ordonné, distinct du canal input.
        inputControlChannel =
            if (getCanControl()) {
                pc?.createDataChannel("input-control", DataChannel.Init().apply { ordered = true })
                    ?.also { it.registerObserver(InputControlChannelObserver()) }
            } else {
                null
            }

        val offerDescription = createOffer()
        connectionAttempts.requireCurrent(connectionAttempt)
        setLocalDescription(offerDescription)

        // On attend que la collecte ICE soit terminée (≤5 s), puis on envoie le
        // SDP local complet en une fois.
        connectionAttempts.requireCurrent(connectionAttempt)
        // withTimeoutOrNull returns null on timeout and Unit when the gathering deferred
        // completes, so complete is false only if 5 s pass first.
        val complete = withTimeoutOrNull(5_000) { gathering.await() } != null
        connectionAttempts.requireCurrent(connectionAttempt)
        if (!complete) Log.w("LumeSession", "gathering ICE incomplet après 5 s — on envoie tel quel")

        var localSdp = pc?.localDescription?.description ?: error("localDescription absente")

        // Attend jusqu'à 4 s un candidat srflx ou relay, sauf si la collecte est complète.
        val gatherDeadline = System.currentTimeMillis() + 4_000
        while (System.currentTimeMillis() < gatherDeadline) {
            val candidates =
                localSdp.lineSequence()
                    .filter { it.startsWith("a=candidate:") }
                    .toList()
            val hasDirectOrRelayed =
                candidates.any {
                    it.contains(" typ srflx") || it.contains(" typ relay")
                }
            if (hasDirectOrRelayed) break
            // Stop early only once gathering has finished, at least one candidate is in the SDP,
            // and the SDP holds at least as many candidate lines as the observer counted
            // (candidatsVus). Otherwise keep polling in case late candidates are still being
            // written into the local description.
            if (complete && candidates.isNotEmpty() && candidatsVus <= candidates.size) break
            delay(120)
            connectionAttempts.requireCurrent(connectionAttempt)
            // The local description is read again because candidates gathered later are added to
            // it. If it is briefly null, the previous text is kept rather than failing.
            localSdp = pc?.localDescription?.description ?: localSdp
        }

        val candidatePayloads = localSdp.lineSequence().count { it.startsWith("a=candidate:") }
        DiagLog.add(
            "webrtc: offre prête — $candidatePayloads dans le SDP, " +
                "$candidatsVus produits, ${localSdp.length} octets" +
                if (complete) "" else " (rassemblement INCOMPLET)"
        )
        // This fails when the offer carries no candidate line. The message tells apart "nothing
        // gathered" (candidatsVus == 0) from "gathered but not present in the SDP".
        check(candidatePayloads > 0) {
            if (candidatsVus == 0) {
                "aucune adresse réseau utilisable trouvée sur l'appareil"
            } else {
                "$candidatsVus adresses trouvées mais absentes de l'offre"
            }
        }

        val lumeAutoDecision =
            resolveLumeAutoForOffer(
                preferences,
                hostIdentity,
                profile,
                qualite,
                fpsOverride,
                bitrateOverrideKbps,
                pacerMultiplierMilli,
                diagnosticTag
            )
        connectionAttempts.requireCurrent(connectionAttempt)
        val lumeAutoClientFingerprint =
            nativeLumeAutoClientFingerprint(profile, NativeCodecCapabilities.current())
        // The capacity lookup runs only for non-matteo7, non-Friends sessions with mfReplay on.
        // Without a known host device id, no local proof is looked up.
        val autoPipeline =
            if (!matteo7 && preferences.mfReplay && target.friendGrant() == null) {
                val hostDeviceId = lumeAutoHostDeviceId
                val sharedPreferences = context.getSharedPreferences("lume", Context.MODE_PRIVATE)
                val localProof =
                    if (hostDeviceId == null) null
                    else AndroidLumeAutoProofStore(
                        sharedPreferences,
                        "mf_host_capacities_v1"
                    ).find(hostDeviceId, lumeAutoClientFingerprint)
                val capacityDecision =
                    resolveNativeMfCapacity(
                        autoEnabled = true,
                        manualOverride =
                            nativeLumeAutoHasManualOverride(
                                preferences.encoder,
                                preferences.codec,
                                preferences.transport,
                                qualite,
                                fpsOverride,
                                bitrateOverrideKbps,
                                pacerMultiplierMilli,
                                diagnosticTag
                            ),
                        hostDeviceId = hostDeviceId,
                        identity = hostIdentity,
                        clientFingerprint = lumeAutoClientFingerprint,
                        receiverCaps = NativeCodecCapabilities.current(),
                        localProof = localProof
                    )
                DiagLog.add(
                    "mf-capacité: ${capacityDecision.reason}, qualité non qualifiée"
                )
                capacityDecision.pipeline
            } else null
        // Pipeline precedence: matteo7 forces MATTEO7_PIPELINE, then the Lume Auto decision, then
        // the capacity replay result.
        val effectiveAutoPipeline =
            if (matteo7) MATTEO7_PIPELINE else lumeAutoDecision.pipeline ?: autoPipeline
        // This can also be true without matteo7 when an auto decision resolves to the same
        // pipeline.
        val hostMfPipeline = effectiveAutoPipeline == MATTEO7_PIPELINE
        // The run tags carry the current time in ms so each run gets a distinct tag. A
        // caller-supplied tag is kept when it is not matteo7.
        val effectiveDiagnosticTag =
            when {
                matteo7 ->
                    "matteo7_media_foundation_only_run${System.currentTimeMillis()}"
                hostMfPipeline && diagnosticTag == null ->
                    "lume_auto_host_mf_run${System.currentTimeMillis()}"
                else -> diagnosticTag
            }
        val effectiveEncoder = effectiveAutoPipeline?.encoder ?: preferences.encoder
        val effectiveCapture = effectiveAutoPipeline?.capture ?: "auto"
        // Codec precedence: pipeline codec, then the explicit preference, then preferredCodec when
        // the preference is "auto".
        val effectiveCodec =
            effectiveAutoPipeline?.codec
                ?: if (preferences.codec == "auto") preferredCodec else preferences.codec

        // Préflight : un codec implicite peut être ajusté selon l'inventaire
        // hôte ; un choix explicite de préférence est conservé.
        val codecAfterHostPreflight =
            nativeHostStartupCodec(
                hostIdentity,
                effectiveCodec,
                preferences.codec != "auto"
            ).also {
                if (it != effectiveCodec) {
                    DiagLog.add("preflight Helio: sonde GPU en cours, codec implicite $effectiveCodec -> $it")
                }
            }
        // Ramène le codec sur un codec réellement présent dans le SDP local
        // (AV1 seulement avec décodeur matériel).
        val codecNegotiated = reconcileVideoCodec(
            requestedCodec = codecAfterHostPreflight,
            localSdp = localSdp,
            av1LocallyProvided = CodecSupport.av1
        )
        // The reason text assumes AV1 is dropped only for a missing hardware decoder. Any other
        // mismatch is reported as absent from the SDP.
        if (codecNegotiated != codecAfterHostPreflight) {
            val motif =
                when {
                    codecAfterHostPreflight == "av1" && !CodecSupport.av1 ->
                        "décodeur AV1 matériel absent"
                    else -> "codec absent du SDP local"
                }
            Log.w("LumeSession", "codec ramené de '$codecAfterHostPreflight' à '$codecNegotiated' ($motif)")
            DiagLog.add("codec: repli $codecAfterHostPreflight → $codecNegotiated ($motif)")
        } else if (codecNegotiated == "av1") {
            DiagLog.add("codec: AV1 retenu (décodeur matériel + payload SDP confirmés)")
        }

        // The preset is computed for the negotiated codec, not the requested one, so a fallback
        // changes the baseline values.
        val defaultQuality = StreamQuality.preset(qualite, profile, codecNegotiated)
        val autoResolution = effectiveAutoPipeline?.maxWidth?.takeIf { it > 0 }
        // Pipeline values win only when > 0. Overrides are clamped: fpsOverride 300 gives 240, and
        // bitrateOverrideKbps 200 gives 500.
        val overrideQuality =
            defaultQuality.copy(
                fps = effectiveAutoPipeline?.fps?.takeIf { it > 0 }
                    ?: fpsOverride?.coerceIn(15, 240)
                    ?: defaultQuality.fps,
                bitrateKbps = effectiveAutoPipeline?.bitrateKbps?.takeIf { it > 0 }
                    ?: bitrateOverrideKbps?.coerceIn(500, 150000)
                    ?: defaultQuality.bitrateKbps,
                maxWidth = autoResolution ?: defaultQuality.maxWidth
            )
        // matteo7 bypasses both the simple-priority adjustment and the advanced video mode and
        // keeps overrideQuality as is.
        val baseQuality = applyAdvancedVideoMode(
            quality = if (matteo7) overrideQuality else applySimpleQualityPriority(
                quality = overrideQuality,
                preset = qualite,
                hasManualOverride = fpsOverride != null || bitrateOverrideKbps != null
            ),
            advancedVideoMode = if (matteo7) null else advancedVideoMode
        )
        if (!matteo7 && qualite.isSimpleIntent()) {
            DiagLog.add(
                "qualité-intention: ${qualite.name}; encodeur=$effectiveEncoder; " +
                    "offre=${baseQuality.maxWidth}px/${baseQuality.fps}fps/${baseQuality.bitrateKbps}kbps; " +
                    "priorité demandée, qualité reçue non garantie"
            )
        }
        if (!matteo7 && advancedVideoMode != null && !advancedVideoMode.automatic) {
            DiagLog.add(
                "qualité-session: ${advancedVideoMode.summary()}; encodeur=$effectiveEncoder; " +
                    "offre=${baseQuality.maxWidth}px/${baseQuality.fps}fps/${baseQuality.bitrateKbps}kbps; " +
                    "demande manuelle, pas une qualification qualité Lume Auto"
            )
        }

        onState("négociation ($codecNegotiated, ${baseQuality.fps} fps, ${baseQuality.bitrateKbps} kbps)")

        val continuationToken = nextControlTransferToken
        // A previous session id is reused only against the same base URL, so continuation never
        // crosses hosts.
        val continuationOfferSessionId =
            lastOfferSessionId?.takeIf { lastOfferScope == target.baseUrl() }
        val continuationRole = receiverRole
        // Auto fallback is allowed only on runs with no diagnostic tag, no pacer override and no
        // matteo7.
        val canCertifyLumeAuto =
            !matteo7 && diagnosticTag == null && pacerMultiplierMilli == null
        val answer =
            withNativeVideoPreparationRetry(
                autoFallbackEligible = canCertifyLumeAuto,
                releaseCurrentAttempt = {
                    connectionAttempts.requireCurrent(connectionAttempt)
                    close()
                },
                onEncoderFallback = { _, attemptId -> connectionAttempts.requireCurrent(attemptId) }
            ) suspend@{
                signaling.negotiate(
                    target = target,
                    sdpOffer = localSdp,
                    profileName = profile.model,
                    codec = codecNegotiated,
                    monitor = monitor,
                    quality = baseQuality,
                    encoder = effectiveEncoder,
                    capture = effectiveCapture,
                    transport = preferences.transport,
                    autoProof = effectiveAutoPipeline?.proof,
                    hostMfPipeline = hostMfPipeline,
                    runTag = effectiveDiagnosticTag,
                    audioJitter = preferences.audioJitter,
                    audioOutputId = audioOutputId,
                    continuationSessionId = continuationOfferSessionId,
                    receiverRole = continuationRole,
                    controlTransferToken = continuationToken,
                    pacerMultiplierMilli = pacerMultiplierMilli
                )
            }
        // Audio focus is taken before the answer is applied and released if applying it throws.
        if (!audioDisabled) requestAudioFocus()
        try {
            setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, answer.sdpAnswer))
        } catch (error: Throwable) {
            connectionAttempts.requireCurrent(connectionAttempt)
            abandonAudioFocus()
            throw error
        }
        try {
            connectionAttempts.requireCurrent(connectionAttempt)
        } catch (error: Throwable) {
            connectionAttempts.requireCurrent(connectionAttempt)
            abandonAudioFocus()
            throw error
        }
        // Session bookkeeping is recorded only after the answer has been applied and the attempt
        // is still current.
        lastOfferSessionId = answer.sessionId
        lastOfferScope = target.baseUrl()
        activeSessionId = answer.sessionId
        // The transfer token is single-use. It is cleared only if this offer actually carried it.
        if (continuationToken != null) nextControlTransferToken = null
        Log.i("LumeSession", "answer appliquée (session ${answer.sessionId}, role=${receiverRole.wireValue})")
        return answer.sessionId
    }

}
