package cloud.miridex.lume

internal data class LabCampaignContext(
    val engine: Any,
    val source: Any,
    val hostId: String?,
    val sessionEpoch: Long,
    val accountEpoch: Long,
) {
    fun matches(
        engine: Any?,
        source: Any?,
        hostId: String?,
        sessionEpoch: Long,
        accountEpoch: Long,
    ): Boolean = engine === this.engine &&
        source != null &&
        sessionEpoch == this.sessionEpoch &&
        accountEpoch == this.accountEpoch &&
        // With a host binding only the host id must match; without one the source must match
        // and the caller must have no host binding either.
        if (this.hostId != null) hostId == this.hostId else source == this.source && hostId == null
}
