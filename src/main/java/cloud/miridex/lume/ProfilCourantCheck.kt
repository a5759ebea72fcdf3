/*
 * Callable wrapper that asks the activity whether the given profiles route is current.
 */
package cloud.miridex.lume

internal class ProfilCourantCheck(
    private val activity: MainActivity,
    private val route: MainActivity.ProfilesRoute
) : () -> Boolean {
    override fun invoke() = activity.profilCourant(route)
}
