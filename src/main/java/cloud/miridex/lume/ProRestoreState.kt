package cloud.miridex.lume

/** Why a client restore did or did not happen. */
enum class ProRestoreState {
    RESTORED,
    // An active client already has the name.
    CLIENT_CONFLICT,
    // The service no longer holds that deleted client as it was sent.
    TARGET_CHANGED,
}
