package cloud.miridex.lume

// Outcome of a clipboard-sync revocation request: how many targets
// were addressed, and how many were reached.
data class ProClipboardRevokeResult(
    val targeted: Int,
    val reached: Int,
)
