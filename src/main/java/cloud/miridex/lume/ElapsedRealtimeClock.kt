/*
 * Clock function giving SystemClock.elapsedRealtime milliseconds.
 */
package cloud.miridex.lume

import android.os.SystemClock

private object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
