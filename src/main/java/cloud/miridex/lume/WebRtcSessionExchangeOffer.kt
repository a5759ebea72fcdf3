package cloud.miridex.lume

/**
 * With mfExact, the audio exclusive lease is stripped from the profile and audio diagnostics are
 * forced off. The requested capture is forwarded only for the inprocess encoder; every other
 * encoder sends auto instead.
 */
internal suspend fun webRtcSessionExchangeOffer(
    localSdp: String,
    mfExact: Boolean,
    profile: DeviceProfile,
    requestedEncoder: String,
    requestedCapture: String,
    streaming: AndroidStreamPreferences,
    autoPipeline: NativeLumeAutoPipeline?,
    session: WebRtcSession,
    client: SignalingClient,
    target: ConnectionTarget,
    quality: StreamQuality,
    codec: String,
    monitor: Int?,
    replacementIdForOffer: String?,
    roleForOffer: NativeReceiverRole?,
    transferTokenForOffer: String?,
    pacerMultiplierMilli: Int?,
    effectiveTag: String?,
    audioOutputId: String?,
): OfferAnswer =
    client.exchangeOffer(
        localSdp,
        target,
        if (mfExact) profile.copy(audioExclusiveLease = null) else profile,
        quality,
        codec,
        requestedEncoder,
        if (requestedEncoder == "inprocess") requestedCapture else "auto",
        streaming.transport,
        monitor,
        replaceSessionId = replacementIdForOffer,
        receiverRole = roleForOffer,
        controlTransferToken = transferTokenForOffer,
        debugAudio = session.audioDiagnosticsEnabled && !mfExact,
        pacerMultiplierMilli = pacerMultiplierMilli,
        softwareNativeCapture = autoPipeline?.softwareNativeCapture,
        diagnosticTag = effectiveTag,
        audioOutputId = audioOutputId,
    )
