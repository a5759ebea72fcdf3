/*
 * True when TOTP is offered, whether or not it is enrolled yet.
 */
package cloud.miridex.lume

internal object HasTotpAvailable : (AccountCapabilities) -> Boolean {
    override fun invoke(it: AccountCapabilities): Boolean = it.proTotpAvailable
}
