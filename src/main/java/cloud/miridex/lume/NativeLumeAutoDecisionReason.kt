package cloud.miridex.lume

/** Why an automatic pipeline decision was or was not applied. */
enum class NativeLumeAutoDecisionReason {
    /**
     * The only reason that NativeLumeAutoDecision.applied reports as true.
     */
    APPLIED,
    GATE_OFF,
    MANUAL_OVERRIDE,
    HOST_UNKNOWN,
    PROOF_MISSING,
    HOST_CHANGED,
    AGENT_CHANGED,
    CLIENT_CHANGED,
    PROOF_EXPIRED,
    INVALID_PROOF,
    CODEC_UNSUPPORTED,
}
