package cloud.miridex.lume

/** Indique si la route de recherche est toujours la route courante. */
internal class RouteCurrentCheck(
    private val activity: MainActivity,
    private val route: MainActivity.RunningRoute,
) : () -> Boolean {

    /**
     * The comparison uses the route captured at construction.
     */
    override fun invoke(): Boolean =
        activity.routeCourante(route)
}
