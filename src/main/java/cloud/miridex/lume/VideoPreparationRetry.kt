package cloud.miridex.lume

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Retries a video-preparation offer at most twice, after 3 s and 6 s;
 * with enabled=false the failure is rethrown immediately.
 */
internal suspend fun <T> withNativeVideoPreparationRetry(
  enabled: Boolean,
  requireCurrent: () -> Unit,
  onRetry: (attempt: Int, delayMs: Long) -> Unit,
  wait: suspend (Long) -> Unit = { delay(it) },
  offer: suspend () -> T,
): T {
  var retryCount = 0
  while (true) {
    coroutineContext.ensureActive()
    requireCurrent()
    try {
      // Re-checked after success so a cancelled or superseded caller never receives a result.
      return offer().also {
        coroutineContext.ensureActive()
        requireCurrent()
      }
    } catch (e: SignalingException) {
      // Cancellation or a stale caller takes precedence over retrying.
      coroutineContext.ensureActive()
      requireCurrent()
      // With two retries at most, offer runs at most three times.
      if (!enabled || !e.isRetryableVideoPreparation() || retryCount >= 2) throw e
      // The first retry waits 3,000 ms and the second waits 6,000 ms.
      val delayMs = if (retryCount == 0) 3_000L else 6_000L
      retryCount += 1
      onRetry(retryCount, delayMs)
      wait(delayMs)
    }
  }
}
