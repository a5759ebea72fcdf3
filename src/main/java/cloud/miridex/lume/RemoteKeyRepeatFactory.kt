/*
 * Factory that builds a new key-repeat controller whose callback is bound to the activity.
 */
package cloud.miridex.lume

internal class RemoteKeyRepeatFactory(
    private val activity: MainActivity,
) : () -> RemoteKeyRepeatController {
    override fun invoke(): RemoteKeyRepeatController = RemoteKeyRepeatController(
        RemoteKeyRepeatCallback(activity),
    )
}
