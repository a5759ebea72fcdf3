/*
 * Creates a host Friends flow on each call. It is tied to the activity lifecycle scope and uses a
 * host service over the activity's cloud client. Its provider yields the account email and login
 * generation, or null when logged out.
 */
package cloud.miridex.lume

import androidx.lifecycle.lifecycleScope

/** Câblage du contrôleur hôte Friends. */
internal class FriendsHostFlowFactory(private val activity: MainActivity) :
    () -> FriendsHostFlow {

    override fun invoke(): FriendsHostFlow {
        val context = activity
        val lifecycleScope = activity.lifecycleScope
        val service = CloudFriendsHostService(activity.cloud)
        val pairingScope = FriendsHostPairingProvider(activity)
        return FriendsHostFlow(context, lifecycleScope, service, pairingScope)
    }
}
