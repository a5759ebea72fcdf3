package cloud.miridex.lume

/**
 * Remembers whether a connection is being made with a transfer token, so that a failed connection
 * knows whether to restore spectator mode.
 */
internal class NativeControlTransferConnectionGuard {
    private var pending = false

    fun prepare(rawToken: String?): String? {
        val token = rawToken?.trim()?.takeIf(String::isNotEmpty)
        pending = token != null
        return token
    }

    fun connected() {
        pending = false
    }

    /**
     * Reads the flag and clears it in one step, so a second failure in a row returns false.
     */
    fun failedShouldRestoreSpectator(): Boolean {
        val shouldRestore = pending
        pending = false
        return shouldRestore
    }
}
