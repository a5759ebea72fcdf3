/*
 * Runs an action after a delay and returns a handle to cancel it.
 */
package cloud.miridex.lume

interface RemoteKeyRepeatScheduler {
    fun schedule(delayMs: Long, action: () -> Unit): RemoteKeyRepeatTask
}
