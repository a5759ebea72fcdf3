/*
 * Allows confirmation only while TOTP is available and not yet enrolled.
 */
package cloud.miridex.lume

internal object ProAdminFlowConfirmEnrollmentCheck : (AccountCapabilities) -> Boolean { override fun invoke(rights: AccountCapabilities): Boolean = rights.proTotpAvailable && !rights.proTotpEnrolled }
