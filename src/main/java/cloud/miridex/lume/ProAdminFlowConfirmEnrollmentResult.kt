/*
 * Applies the capabilities read after confirmation: require throws unless enrollment is now
 * recorded, then the security state updates and a notice appears.
 */
package cloud.miridex.lume

internal class ProAdminFlowConfirmEnrollmentResult(private val flow: ProAdminFlow) : (AccountCapabilities) -> Unit { override fun invoke(result: AccountCapabilities) {
                    require(result.proTotpEnrolled); flow.securityState(result); flow.panel.notice("TOTP confirmé. Tu peux maintenant générer tes codes de secours, par une action séparée.")
                } }
