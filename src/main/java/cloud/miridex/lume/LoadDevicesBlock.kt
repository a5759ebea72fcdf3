/*
 * Builds the three loaders and three handlers for one device-list load and passes them to
 * loadNativeInventory. The companion holds the checks the handlers share. Each handler keeps the
 * generation and accountGeneration it was built with, so a result can be compared against the
 * activity's live counters.
 */
package cloud.miridex.lume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

class LoadDevicesBlock(private val activity: MainActivity, private val account: String, private val showRoot: Boolean, private val bootstrap: Boolean, private val bootTicket: Ref.ObjectRef<Long?>, private val generation: Long, private val accountGeneration: Long) {
    suspend operator fun invoke(scope: CoroutineScope) {
        loadNativeInventory(
            LoadDevicesInventory(activity),
            LoadDevicesWakeBeacons(activity),
            LoadDevicesAccountCapabilities(activity),
            LoadDevicesResultHandler(activity, account, showRoot, bootstrap, bootTicket, scope, generation, accountGeneration),
            LoadDevicesWakeBeaconHandler(activity, account, scope, generation, accountGeneration),
            LoadDevicesCapabilitiesHandler(activity, account, scope, generation, accountGeneration)
        )
    }
    companion object {
        // Un résultat ne compte que pour le chargement et la session toujours en cours.
        fun isCurrent(
            scope: CoroutineScope,
            generation: Long,
            activity: MainActivity,
            accountGeneration: Long
        ): Boolean = scope.isActive &&
                generation == activity.devicesLoadGeneration &&
                accountGeneration == activity.loginGeneration

        /**
         * Returns true only when inventoryAuthenticationRejected accepts the failure. In that case
         * it has already logged out and shown the login screen, so callers must stop without
         * touching state.
         */
        fun rejectAuthentication(activity: MainActivity, failure: Throwable?): Boolean {
            if (!inventoryAuthenticationRejected(failure)) return false
            activity.cloud.logout()
            activity.showLogin("Session expirée, reconnecte-toi.")
            return true
        }

        /**
         * This is the gate for the wake-beacon and capabilities results. The load must still be
         * current, and an authentication failure ends the session. The signed-in email must still
         * equal the account the load started for, and the user must still be logged in.
         */
        fun mayPublishExtra(
            activity: MainActivity,
            account: String,
            scope: CoroutineScope,
            generation: Long,
            accountGeneration: Long,
            failure: Throwable?
        ): Boolean {
            if (!isCurrent(scope, generation, activity, accountGeneration)) return false
            if (rejectAuthentication(activity, failure)) return false
            return activity.cloud.email == account && activity.cloud.isLoggedIn()
        }
    }
}
