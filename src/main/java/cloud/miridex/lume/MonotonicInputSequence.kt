/*
 * Issues thread-safe increasing numbers; a negative starting value is clamped to 0, so the first
 * next() then returns 1.
 */
package cloud.miridex.lume

import java.util.concurrent.atomic.AtomicLong

internal class MonotonicInputSequence(initialValue: Long = 0L) {
    private val value = AtomicLong(initialValue.coerceAtLeast(0L))
    // Wraps back to 1 instead of overflowing.
    fun next(): Long = value.updateAndGet { current -> if (current == Long.MAX_VALUE) 1L else current + 1L }
}
