/*
 * True only when TOTP is both offered for the account and already enrolled.
 */
package cloud.miridex.lume

internal object HasEnrolledTotp : (AccountCapabilities) -> Boolean {
    override fun invoke(it: AccountCapabilities): Boolean =
        it.proTotpAvailable && it.proTotpEnrolled
}
