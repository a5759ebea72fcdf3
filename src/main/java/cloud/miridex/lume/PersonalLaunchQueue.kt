/*
 * Holds at most one pending launch, and put returns false while one is still waiting.
 */
package cloud.miridex.lume

class PersonalLaunchQueue {
    private var pending: PersonalLaunch? = null

    fun isPending() = pending != null

    fun put(launch: PersonalLaunch): Boolean {
        if (pending != null) return false
        pending = launch
        return true
    }

    fun clear() { pending = null }

    /**
     * take always empties the queue. If the host id differs, it returns null and the launch is
     * discarded.
     */
    fun take(hostId: String?): PersonalLaunch? = pending.also { pending = null }
        ?.takeIf { it.hostId == hostId }
}
