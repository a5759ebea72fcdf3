/*
 * Boolean check that asks the activity whether the profile for route is current.
 */
package cloud.miridex.lume

internal class LireProfilCheck(
    private val activity: MainActivity,
    private val route: MainActivity.ProfilesRoute,
) : (() -> Boolean) {
    override fun invoke(): Boolean = activity.profilCourant(route)
}
