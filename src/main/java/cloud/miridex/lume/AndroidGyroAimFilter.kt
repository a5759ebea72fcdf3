/*
 * Turns oriented gyro rates into integer pointer moves. Each `update` call orients the rates and
 * clamps the interval. Until calibration completes, it averages resting rates into a bias and
 * returns null. After that, it subtracts the bias, applies the dead zone and accumulates
 * fractional pixels across calls. It emits only the whole-pixel part. `recenter` clears all of
 * this shared state, so calibration starts over.
 */
package cloud.miridex.lume

import kotlin.math.abs

class AndroidGyroAimFilter(
    private val deadZoneDegPerSecond: Double = 0.80,
    private val sensitivityPixelsPerDegree: Double = 2.40,
    private val calibrationDurationMs: Double = 650.0,
    private val minimumCalibrationSamples: Int = 24,
    private val maximumCalibrationRate: Double = 5.0,
    private val maximumDeltaPerSample: Int = 80,
) {
    /**
     * The bias is the per-axis mean of the calibration samples; it stays zero until calibration
     * completes.
     */
    private var biasX = 0.0
    private var biasY = 0.0
    private var calibrationSumX = 0.0
    private var calibrationSumY = 0.0
    private var calibrationElapsedMs = 0.0
    private var calibrationSamples = 0
    /**
     * Sub-pixel movement carried between calls so that slow motion still adds up to whole pixels.
     */
    private var remainderX = 0.0
    private var remainderY = 0.0

    /**
     * Both limits must be met: at 16 ms per sample, 24 samples take only 384 ms, so 41 samples are
     * needed; at the 50 ms cap, 14 samples reach 700 ms, but 24 are still needed.
     */
    val isCalibrated: Boolean
        get() = calibrationSamples >= minimumCalibrationSamples &&
            calibrationElapsedMs >= calibrationDurationMs

    fun recenter() {
        biasX = 0.0
        biasY = 0.0
        calibrationSumX = 0.0
        calibrationSumY = 0.0
        calibrationElapsedMs = 0.0
        calibrationSamples = 0
        remainderX = 0.0
        remainderY = 0.0
    }

    fun update(
        betaDegPerSecond: Double,
        gammaDegPerSecond: Double,
        intervalMs: Double,
        orientation: AndroidGyroOrientation,
    ): AndroidGyroDelta? {
        val oriented = orientAndroidGyroRates(betaDegPerSecond, gammaDegPerSecond, orientation)
        // A NaN or infinite interval becomes 16 ms, and other values are clamped to 4–50 ms; for
        // example, 100 ms counts as 50 and 1 ms counts as 4.
        val interval = intervalMs
            .takeUnless { it.isInfinite() || it.isNaN() }
            ?.coerceIn(4.0, 50.0)
            ?: 16.0

        // Average the resting rates to estimate sensor bias; any large movement restarts calibration.
        if (!isCalibrated) {
            // A rate above the limit on either axis discards every sample collected so far.
            if (maxOf(abs(oriented.first), abs(oriented.second)) > maximumCalibrationRate) {
                recenter()
                return null
            }
            calibrationSumX += oriented.first
            calibrationSumY += oriented.second
            calibrationElapsedMs += interval
            calibrationSamples += 1
            if (isCalibrated) {
                // Runs once, on the sample that completes calibration, so that sample both counts
                // and sets the bias.
                biasX = calibrationSumX / calibrationSamples
                biasY = calibrationSumY / calibrationSamples
            }
            return null
        }

        // Converts degrees per second to pixels: 10 deg/s over 16 ms at 2.4 px/deg adds 0.384 px,
        // so the third such sample reaches 1.152 and emits 1.
        remainderX += filtered(oriented.first - biasX) * interval / 1_000.0 * sensitivityPixelsPerDegree
        remainderY += filtered(oriented.second - biasY) * interval / 1_000.0 * sensitivityPixelsPerDegree

        // `toInt` truncates toward zero, so the fractional part of either sign stays in the
        // remainder.
        val xInt = remainderX.toInt()
        val yInt = remainderY.toInt()
        if (xInt == 0 && yInt == 0) return null

        val dx = xInt.coerceIn(-maximumDeltaPerSample, maximumDeltaPerSample)
        val dy = yInt.coerceIn(-maximumDeltaPerSample, maximumDeltaPerSample)
        // When a move is clamped, the excess is dropped instead of carried: 100 px emits 80 and
        // resets the remainder to 0.
        remainderX = if (abs(xInt) > maximumDeltaPerSample) 0.0 else remainderX - dx
        remainderY = if (abs(yInt) > maximumDeltaPerSample) 0.0 else remainderY - dy
        return AndroidGyroDelta(dx, dy)
    }

    /**
     * This is applied after bias removal, so the dead zone is measured around the calibrated rest
     * rate.
     */
    private fun filtered(value: Double): Double = if (abs(value) < deadZoneDegPerSecond) 0.0 else value
}
