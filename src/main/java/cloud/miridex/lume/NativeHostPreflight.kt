package cloud.miridex.lume

/**
 * Fail only when the host explicitly advertised that screen capture is unavailable. Missing
 * capabilities or an unknown value are not treated as a failure.
 */
fun requireNativeHostCapture(identity: NativeHostIdentity) {
    // A null capabilities object and a null screenCapture both make this comparison false, so only
    // an explicit false throws.
    if (identity.capabilities?.screenCapture == false) {
        throw NativeHostCaptureUnavailableException(
            "Helio ${identity.agentVersion} ne peut pas capturer ce PC. Ouvre Helio sur le PC " +
                "et accorde l'autorisation de capture, puis reessaie.",
        )
    }
}

/**
 * Keep the first negotiation on H264 while the host's capability probe is still running. An
 * explicitly chosen codec is always honoured.
 */
fun nativeHostStartupCodec(
    identity: NativeHostIdentity,
    requestedCodec: String,
    codecExplicit: Boolean,
): String =
    if (identity.capabilityProbeInProgress && !codecExplicit) "h264" else requestedCodec
