/*
 * Stores the new orientation and haptics, then reapplies orientation for the session state. It
 * resets the menu motion and queues the preferences resize with post.
 */
package cloud.miridex.lume

internal class MainActivityAppearanceChanged(private val activity: MainActivity) : (DeviceAppearance) -> Unit {
    override fun invoke(value: DeviceAppearance) { with(activity) {
        orientationMode = value.orientation
        touchpad.haptique = value.haptics
        orientationPourSession(orientationSessionActive)
        window.decorView.apply { LumeMenuMotion.reset(this); post { devicePreferencesFlow.resize() } }
    } }
}
