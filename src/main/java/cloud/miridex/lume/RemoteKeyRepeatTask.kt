/*
 * Handle from a scheduler that cancels a pending delayed action.
 */
package cloud.miridex.lume

interface RemoteKeyRepeatTask {
    fun cancel()
}
