package cloud.miridex.lume

import android.content.Context

/**
 * The last launch attempt on a personal PC, kept for the diagnostics views.
 */
internal object PcHost {
    private const val KEY = "recent_pc_attempt"

    /**
     * A null snapshot clears the persisted one. [hosts] is the caller's PC store; it is not read
     * here (see the conflict noted on PersonalShellFactory: `activity.pcs` is a PcListPanel).
     */
    fun writeRecentAttemptSnapshot(hosts: Any?, context: Context, snapshot: String?) {
        val prefs = context.getSharedPreferences("lume", Context.MODE_PRIVATE).edit()
        if (snapshot == null) prefs.remove(KEY) else prefs.putString(KEY, snapshot.take(4_096))
        prefs.apply()
    }
}
