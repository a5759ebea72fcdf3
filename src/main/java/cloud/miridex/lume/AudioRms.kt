/*
 * Measures loudness of 16-bit little-endian PCM: pcm16LittleEndian sums squared samples normalized
 * to [-1, 1) with their count, and dbfs turns those totals into an RMS level in dBFS.
 */
package cloud.miridex.lume

import kotlin.math.log10
import kotlin.math.sqrt

object AudioRms {
    fun pcm16LittleEndian(bytes: ByteArray): Pcm16Energy {
        var sum = 0.0
        var count = 0L
        var index = 0
        // Reads whole byte pairs only, so a trailing odd byte is ignored.
        while (index + 1 < bytes.size) {
            val low = bytes[index].toInt() and 0xff
            val high = bytes[index + 1].toInt()
            val value = ((high shl 8) or low).toShort().toDouble() / 32768.0
            sum += value * value
            count += 1
            index += 2
        }
        return Pcm16Energy(sum, count)
    }

    fun dbfs(sumSquares: Double, sampleCount: Long): Double {
        if (sampleCount <= 0) return -120.0
        val rms = sqrt(sumSquares / sampleCount)
        // The 1e-6 floor limits silence to -120 dB, the same value returned for no samples.
        return 20 * log10(rms.coerceAtLeast(1e-6))
    }
}
