/*
 * Adapts the flow's confirmEnrollment into a one-argument callback that takes a TOTP enrollment.
 */
package cloud.miridex.lume

internal class EnrollmentConfirmer(private val flow: ProAdminFlow) : (ProTotpEnrollment) -> Unit {
    override fun invoke(enrollment: ProTotpEnrollment) {
        flow.confirmEnrollment(enrollment)
    }
}
