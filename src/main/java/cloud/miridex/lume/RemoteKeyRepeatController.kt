/*
 * Sends one "press" when a key is pressed. After 350 ms it sends another "press" every 50 ms until
 * the key is released, cancelled or replaced. Each of those ends sends "release". Only one code is
 * held at a time, and the injected scheduler runs the delayed callbacks.
 */
package cloud.miridex.lume

/**
 * Keeps phone-to-agent key feedback tied to the lifetime of a remote button.
 * A maximum of one active remote button exists at a time.
 */
class RemoteKeyRepeatController(
    private val emit: (code: String, phase: String) -> Unit,
    private val scheduler: RemoteKeyRepeatScheduler = MainThreadRemoteKeyRepeatScheduler(),
) {
    private var activeCode: String? = null
    private var task: RemoteKeyRepeatTask? = null

    fun press(code: String) {
        // A second press of the held code is ignored, so the repeat timer is not restarted.
        if (code == activeCode) return
        cancel()
        activeCode = code
        emit(code, "press")
        schedule(INITIAL_DELAY_MS)
    }

    fun release(code: String) {
        // A release for a code that is no longer held is ignored, for example after another press
        // replaced it.
        if (code != activeCode) return
        task?.cancel()
        task = null
        activeCode = null
        emit(code, "release")
    }

    fun tap(code: String) {
        cancel()
        emit(code, "tap")
    }

    fun cancel() {
        val code = activeCode
        task?.cancel()
        task = null
        activeCode = null
        if (code != null) emit(code, "release")
    }

    private fun schedule(delayMs: Long) {
        task = scheduler.schedule(delayMs) {
            // The chain stops if the button was released after this callback was queued.
            val code = activeCode ?: return@schedule
            emit(code, "press")
            schedule(REPEAT_INTERVAL_MS)
        }
    }

    companion object {
        const val INITIAL_DELAY_MS = 350L
        const val REPEAT_INTERVAL_MS = 50L
    }
}
