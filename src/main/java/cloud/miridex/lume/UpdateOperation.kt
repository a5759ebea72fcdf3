/*
 * Lets a background update task be cancelled from another thread. cancel sets a flag and
 * disconnects any attached connection, and check throws CancellationException once cancelled.
 * deliver runs its action on the UI thread only while uncancelled and the activity is alive.
 */
package cloud.miridex.lume

import android.app.Activity
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class UpdateOperation {
    private val cancelled = AtomicBoolean()
    @Volatile private var connection: HttpURLConnection? = null

    fun cancel() {
        cancelled.set(true)
        connection?.disconnect()
    }

    fun check() {
        if (cancelled.get()) throw CancellationException()
    }

    fun attach(value: HttpURLConnection) {
        connection = value
        check()
    }

    fun detach() {
        connection?.disconnect()
        connection = null
    }

    fun deliver(activity: Activity, action: () -> Unit) {
        if (cancelled.get()) return
        activity.runOnUiThread {
            if (!cancelled.get() && !activity.isFinishing && !activity.isDestroyed) action()
        }
    }
}
