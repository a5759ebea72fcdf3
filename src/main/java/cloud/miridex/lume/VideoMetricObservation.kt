package cloud.miridex.lume

/** One WebRTC getStats('video') observation for monotonic-progress classification. */
internal data class VideoMetricObservation(
  val timestampUs: Double,
  val frames: Double?,
  val bytes: Double?,
  val decodeSeconds: Double?,
  val bufferSeconds: Double?,
  val bufferEmitted: Double?,
  val loss: Double?,
) {
  /**
   * Emit only metrics that did not regress between two strictly increasing timestamps.
   * A reset/regression or same-sample replay contributes no receiver evidence.
   * Decode and buffering are stronger: if frame or emitted-buffer progress is
   * absent, their associated accumulated times may still grow while frozen and
   * cannot be used to refresh Decode/Buffer.
   */
  fun availableAfter(previous: VideoMetricObservation?): Set<ReceiverMetric> {
    // A non-positive previous timestamp counts as no baseline. An equal timestamp is a replayed
    // sample, so it yields nothing.
    if (previous == null
      || !timestampUs.isFinite()
      || !previous.timestampUs.isFinite()
      || previous.timestampUs <= 0.0
      || timestampUs <= previous.timestampUs
    ) return emptySet()
    return buildSet {
      if (progressed(frames, previous.frames)) add(ReceiverMetric.FPS)
      if (progressed(bytes, previous.bytes)) add(ReceiverMetric.BITRATE)
      // Example: frames 100→100 and decode 1.2→1.3 gives FPS but not DECODE.
      if (
        progressed(decodeSeconds, previous.decodeSeconds)
        && frames != null && previous.frames != null && frames > previous.frames
      ) add(ReceiverMetric.DECODE)
      if (
        progressed(bufferSeconds, previous.bufferSeconds)
        && bufferEmitted != null && previous.bufferEmitted != null
        && bufferEmitted > previous.bufferEmitted
      ) add(ReceiverMetric.BUFFER)
      if (progressed(loss, previous.loss)) add(ReceiverMetric.LOSS)
    }
  }

  /**
   * Equal values count as progress. Only a drop, such as a counter reset, or a missing value
   * excludes the metric.
   */
  private fun progressed(current: Double?, previous: Double?): Boolean =
    current != null && previous != null && current >= previous

  companion object {
    /**
     * Non-numbers, NaN, infinities and negatives become null, so they can never count as progress.
     */
    private fun fromNumber(map: Map<String, Any?>, key: String): Double? = (map[key] as? Number)
      ?.toDouble()
      ?.takeIf { it.isFinite() && it >= 0.0 }

    fun from(timestampUs: Double, fields: Map<String, Any?>): VideoMetricObservation = VideoMetricObservation(
      timestampUs = timestampUs,
      frames = fromNumber(fields, "framesDecoded"),
      bytes = fromNumber(fields, "bytesReceived"),
      decodeSeconds = fromNumber(fields, "totalDecodeTime"),
      bufferSeconds = fromNumber(fields, "jitterBufferDelay"),
      bufferEmitted = fromNumber(fields, "jitterBufferEmittedCount"),
      loss = fromNumber(fields, "packetsLost"),
    )
  }
}
