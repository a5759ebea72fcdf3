/*
 * Turns gyroscope readings into aim deltas sent through sendDelta. start resets the filter and
 * counters, then registers this listener at game rate. Each sample's x and y rates are converted
 * to degrees and passed to the filter with the time since the previous sample and the current
 * display orientation. stop unregisters the listener and logs how many deltas were emitted and how
 * many sends failed.
 */
package cloud.miridex.lume

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface

class AndroidGyroAimController(
    context: Context,
    private val rotationProvider: () -> Int,
    private val sendDelta: (Int, Int) -> Boolean
) : SensorEventListener {
    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val filter = AndroidGyroAimFilter()
    /**
     * Set true only when registerListener succeeds; events arriving while it is false are ignored.
     */
    private var active = false
    /**
     * Zero means no previous sample, so the first event after start, recenter or stop only primes
     * the timing.
     */
    private var lastTimestampNanos = 0L
    private var emitted = 0
    private var sendFailures = 0

    val isAvailable: Boolean
        get() = gyroscope != null

    val isActive: Boolean
        get() = active

    fun start(): Boolean {
        if (active) return true
        val sensor = gyroscope ?: run {
            DiagLog.add("gyro visee Android: capteur absent")
            return false
        }
        filter.recenter()
        lastTimestampNanos = 0L
        emitted = 0
        sendFailures = 0
        // A max report latency of 0 asks for events without batching.
        active = sensorManager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_GAME,
            0
        )
        DiagLog.add(
            "gyro visee Android: ecoute=${if (active) "ON" else "ECHEC"} " +
                "capteur=${sensor.name} calibration=650ms"
        )
        return active
    }

    fun recenter() {
        filter.recenter()
        lastTimestampNanos = 0L
        if (active) DiagLog.add("gyro visee Android: recentrage demande")
    }

    fun stop() {
        if (!active) return
        sensorManager.unregisterListener(this)
        active = false
        lastTimestampNanos = 0L
        filter.recenter()
        DiagLog.add("gyro visee Android: OFF deltas=$emitted echecsEnvoi=$sendFailures")
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active || event.sensor.type != Sensor.TYPE_GYROSCOPE) return
        val previousTimestamp = lastTimestampNanos
        lastTimestampNanos = event.timestamp
        if (previousTimestamp == 0L || event.values.size < 2) return

        // Timestamps are in nanoseconds; for example, samples 20,000,000 ns apart give 20.0 ms.
        val deltaMillis = (event.timestamp - previousTimestamp) / 1_000_000.0
        // Read before update so the calibration message is logged once, at the moment calibration
        // completes.
        val wasCalibrated = filter.isCalibrated
        val delta = filter.update(
            Math.toDegrees(event.values[0].toDouble()),
            Math.toDegrees(event.values[1].toDouble()),
            deltaMillis,
            orientationForRotation(rotationProvider())
        )
        if (!wasCalibrated && filter.isCalibrated) {
            DiagLog.add("gyro visee Android: calibration OK")
        }
        if (delta == null) return
        // emitted counts every delta handed to sendDelta, and a false return from sendDelta also
        // counts as a send failure.
        emitted++
        if (!sendDelta(delta.dx, delta.dy)) sendFailures++
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (active) DiagLog.add("gyro visee Android: precision=$accuracy")
    }

    private fun orientationForRotation(rotation: Int): AndroidGyroOrientation =
        when (rotation) {
            Surface.ROTATION_90 -> AndroidGyroOrientation.LANDSCAPE_LEFT
            Surface.ROTATION_180 -> AndroidGyroOrientation.PORTRAIT_UPSIDE_DOWN
            Surface.ROTATION_270 -> AndroidGyroOrientation.LANDSCAPE_RIGHT
            else -> AndroidGyroOrientation.PORTRAIT
        }
}
