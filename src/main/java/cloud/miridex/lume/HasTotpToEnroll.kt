/*
 * True when TOTP is offered for the account but not yet enrolled.
 */
package cloud.miridex.lume

internal object HasTotpToEnroll : (AccountCapabilities) -> Boolean {
    override fun invoke(it: AccountCapabilities): Boolean =
        it.proTotpAvailable && !it.proTotpEnrolled
}
