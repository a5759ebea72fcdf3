/*
 * Callback that calls the activity's doLogin.
 */
package cloud.miridex.lume

internal class LoginAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.doLogin()
}
