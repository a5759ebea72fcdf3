package cloud.miridex.lume

/** Recentre la visée gyroscopique de [MainActivity]. */
internal class GamepadRecenterAction(
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        // Calls gyroAim directly, without checking isAvailable.
        activity.gyroAim.recenter()
    }
}
