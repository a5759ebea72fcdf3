/*
 * Sets the session's mute flag, and does nothing while there is no session.
 */
package cloud.miridex.lume

class MuetChange(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.session?.muet = value
    }
}
