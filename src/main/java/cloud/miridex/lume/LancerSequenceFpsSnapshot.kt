/*
 * Turns the session's latest stats into one text line, or returns null when no new sample
 * qualifies.
 */
package cloud.miridex.lume

import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal class LancerSequenceFpsSnapshot(
    private val session: WebRtcSession,
    private val lastSample: Ref.LongRef,
) : () -> String? {
    override fun invoke(): String? {
                // Only a new sample, at most 5 s old, from a single video stream is reported.
                val stats = session.derniereStats()?.takeIf {
                    // The strict comparison means a sample is reported once: with lastSample at
                    // 1000, a sample collected at 1000 gives null.
                    it.collectedElapsedMs > lastSample.element &&
                        SystemClock.elapsedRealtime() - it.collectedElapsedMs in 0L..5_000L &&
                        it.videoStreams == 1
                }
                return if (stats == null) null else {
                    // Stores this sample's time, so the next call needs a later one.
                    lastSample.element = stats.collectedElapsedMs
                    "fps=${if (ReceiverMetric.FPS in stats.measuredVideoMetrics) stats.fps
                        else "non mesuré"} decodeMs=${if (ReceiverMetric.DECODE in stats.measuredVideoMetrics) stats.decodeMs
                        else "non mesuré"} voie=${safeDiagnosticText(stats.path)}"
                }
    }
}
