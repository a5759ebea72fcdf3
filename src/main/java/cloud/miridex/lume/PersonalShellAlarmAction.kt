/*
 * Passes the given device on to the activity's ouvrirReveil handler.
 */
package cloud.miridex.lume

internal class PersonalShellAlarmAction(
    private val activity: MainActivity
) : (CloudDevice) -> Unit {

override fun invoke(device: CloudDevice) {
        activity.ouvrirReveil(device)
}
}
