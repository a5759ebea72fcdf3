/*
 * Shows the confirmation page after TOTP is turned off, using the capabilities returned
 * afterwards.
 */
package cloud.miridex.lume

internal class DisableConfirmationCallback(private val flow: ProAdminFlow) :
    (AccountCapabilities) -> Unit {
    override fun invoke(rights: AccountCapabilities) {
        // Throws IllegalArgumentException while TOTP is still reported enrolled, so the page never
        // shows an unconfirmed state.
        require(!rights.proTotpEnrolled)
        flow.form.result(
            "TOTP désactivé",
            "État confirmé par le service. Rouvre le sas avant de poursuivre les actions protégées.",
        )
    }
}
