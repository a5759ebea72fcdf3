/*
 * Immutable snapshot of one stats reading; fields with defaults read as zero when the caller omits
 * them.
 */
package cloud.miridex.lume

internal data class NativeLatencySample(
    val fps: Double,
    val rttMs: Double,
    val jitterMs: Double,
    val jbNowMs: Double = 0.0,
    val jbTgtMs: Double = 0.0,
    val decodeMs: Double,
    val rxKbps: Int,
    val lost: Long,
    val nacks: Long = 0L,
    val plis: Long = 0L,
    val freezes: Long,
    val freezeMs: Long = 0L,
    val framesDropped: Long = 0L,
    val path: String,
    val codec: String,
)
