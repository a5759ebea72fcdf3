package cloud.miridex.lume

/** Outcome of a refresh exchange. */
sealed class RefreshResponseDecision {
    /**
     * The refresh succeeded, so both the new access token and cookie are kept.
     */
    data class Commit(val accessToken: String, val cookie: String) : RefreshResponseDecision()
    /** The refresh was refused outright. */
    data object HardRefusal : RefreshResponseDecision()
    /** The refresh failed, possibly with a rotated cookie. */
    data class SoftFailure(val rotatedCookie: String?) : RefreshResponseDecision()
}
