/*
 * Gates a step-up method: PASSWORD always passes, and any other method passes only when TOTP is
 * available and enrolled.
 */
package cloud.miridex.lume

internal class MethodAvailability(private val method: ProStepUpMethod) :
    (AccountCapabilities) -> Boolean {
    override fun invoke(it: AccountCapabilities): Boolean =
        method == ProStepUpMethod.PASSWORD || (it.proTotpAvailable && it.proTotpEnrolled)
}
