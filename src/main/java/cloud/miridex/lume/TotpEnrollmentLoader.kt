/*
 * Starts TOTP enrollment through the service and returns the enrollment, without consulting
 * capabilities.
 */
package cloud.miridex.lume

internal class TotpEnrollmentLoader(private val flow: ProAdminFlow) :
    suspend (AccountCapabilities) -> ProTotpEnrollment {
    override suspend fun invoke(capabilities: AccountCapabilities): ProTotpEnrollment =
        flow.service.enroll()
}
