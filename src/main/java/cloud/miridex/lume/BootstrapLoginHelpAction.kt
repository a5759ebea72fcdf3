/*
 * Shows login with an empty message, then runs its help handler if set.
 */
package cloud.miridex.lume

internal class BootstrapLoginHelpAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showLogin("")
        activity.loginPanel.onHelp?.invoke()
    }
}
