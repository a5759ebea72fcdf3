package cloud.miridex.lume

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Résout la cible de la route puis lit les programmes lancés sur le PC. */
internal class RunningAppsLoader(
    private val route: MainActivity.RunningRoute,
    private val activity: MainActivity,
) {

    suspend fun load(): List<RunningApp> {
        // An explicit source wins. Otherwise a device is required, and a missing one throws
        // IllegalStateException.
        val target = route.source ?: activity.cloud.connectionTarget(
            checkNotNull(route.device) { "PC absent" },
        )
        // This stops before the network read if the coroutine was cancelled while the target was
        // being resolved.
        currentCoroutineContext().ensureActive()
        return SignalingClient().fetchRunningApps(target)
    }
}
