package cloud.miridex.lume

import android.os.Handler
import android.os.Looper

/** Runs key repeats on the main thread; cancelling a task removes its pending callback. */
class MainThreadRemoteKeyRepeatScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : RemoteKeyRepeatScheduler {
    override fun schedule(delayMs: Long, action: () -> Unit): RemoteKeyRepeatTask {
        val runnable = Runnable { action() }
        handler.postDelayed(runnable, delayMs.coerceAtLeast(0L))
        return object : RemoteKeyRepeatTask {
            override fun cancel() = handler.removeCallbacks(runnable)
        }
    }
}
