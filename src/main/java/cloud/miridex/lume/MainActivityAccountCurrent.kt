/*
 * Reports whether the captured account is still signed in, checking both the email and the login
 * generation.
 */
package cloud.miridex.lume

internal class MainActivityAccountCurrent(private val activity: MainActivity, private val account: String, private val accountGeneration: Long) : () -> Boolean {
    override fun invoke() = activity.cloud.email == account && activity.loginGeneration == accountGeneration
}
