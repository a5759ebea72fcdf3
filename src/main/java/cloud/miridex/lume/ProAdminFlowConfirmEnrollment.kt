/*
 * Checks the TOTP field and starts confirmation, gated by ProAdminFlowConfirmEnrollmentCheck.
 */
package cloud.miridex.lume

import android.widget.EditText

internal class ProAdminFlowConfirmEnrollment(private val enrollmentCode: EditText, private val flow: ProAdminFlow) : () -> Unit { override fun invoke() {
        // The text is not trimmed and matches needs the whole string, so " 123456" or 12345 fails.
        val code = enrollmentCode.text.toString(); if (!code.matches(Regex("""[0-9]{6}"""))) { enrollmentCode.error = "Saisis les six chiffres."; return }
        // Cleared before the request starts, so the code leaves the screen even if the run fails.
        enrollmentCode.setText("")
        flow.form.run("Confirmation du TOTP…", ProAdminFlowConfirmEnrollmentCheck, false, ProAdminFlowConfirmEnrollmentRun(flow, code), ProAdminFlowConfirmEnrollmentResult(flow))
    } }
