package cloud.miridex.lume

/**
 * Writes one diagnostic line per summary: durations use two decimals, the late threshold uses one.
 */
internal object WebRtcSessionCadenceLogger : (AndroidFrameCadenceSummary) -> Unit {
    override fun invoke(cadence: AndroidFrameCadenceSummary) {
        DiagLog.add(
            "presentation-cadence source=egl-swap n=${cadence.count} fps=${"%.2f".format(cadence.fps)} p50=${"%.2f".format(cadence.p50Ms)}ms p95=${"%.2f".format(cadence.p95Ms)}ms p99=${"%.2f".format(cadence.p99Ms)}ms max=${"%.2f".format(cadence.maxMs)}ms late>${"%.1f".format(cadence.lateThresholdMs)}ms=${cadence.lateCount}",
        )
    }
}
