package cloud.miridex.lume

/**
 * Result of a close request: closed (and whether the previous playback was stopped), refused by
 * the host, or failed / unavailable on an older agent.
 */
sealed class CloseAppResult {
    data class Fermee(val lecturePrecedenteStoppee: Boolean) : CloseAppResult()
    data class Refusee(val detail: String?) : CloseAppResult()
    object EchecOuIndisponible : CloseAppResult()
}
