/*
 * Tracks the root tab, the selected host and a generation counter that tells whether a catalog
 * response is still current.
 */
package cloud.miridex.lume

class PersonalNavigationState {
    var root = PersonalRoot.HOME
        private set
    var selectedHostId: String? = null
        private set
    private var catalogGeneration = 0L

    fun navigate(destination: PersonalRoot): Boolean {
        if (root == destination) return false
        root = destination
        return true
    }

    fun select(hostId: String?): Boolean {
        if (selectedHostId == hostId) return false
        selectedHostId = hostId
        catalogGeneration++
        return true
    }

    /**
     * Each call bumps the counter, so only the newest token passes acceptsCatalog. select and
     * clear also bump it, which rejects responses made for an earlier host or from before a clear.
     */
    fun beginCatalog(): Pair<String?, Long> {
        val host = selectedHostId
        catalogGeneration++
        return host to catalogGeneration
    }

    /**
     * A token with a null host is never accepted.
     */
    fun acceptsCatalog(request: Pair<String?, Long>): Boolean =
        request.first != null && request.first == selectedHostId &&
            request.second == catalogGeneration

    fun clear() {
        root = PersonalRoot.HOME
        selectedHostId = null
        catalogGeneration++
    }
}
