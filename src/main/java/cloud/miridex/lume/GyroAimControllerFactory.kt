/*
 * Builds a gyro aim controller from the activity's display rotation and a mouse-delta sender.
 */
package cloud.miridex.lume

internal class GyroAimControllerFactory(private val activity: MainActivity) : () -> AndroidGyroAimController {
    override fun invoke(): AndroidGyroAimController = AndroidGyroAimController(
        activity.applicationContext,
        { activity.currentDisplayRotation() },
        { dx, dy ->
            if (!activity.appResumed || activity.panneauOuvert()) false
            else activity.sendFriendAwareInput(DesktopTouchContract.mouse(dx, dy))
        },
    )
}
