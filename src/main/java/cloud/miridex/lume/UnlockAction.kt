/*
 * Checks the secret typed for the spinner's chosen method, then clears the field and runs a
 * step-up on the form, gated by that method's availability.
 */
package cloud.miridex.lume

import android.widget.EditText
import android.widget.Spinner

internal class UnlockAction(
    private val methods: List<Pair<ProStepUpMethod, String>>,
    private val selector: Spinner,
    private val secret: EditText,
    private val flow: ProAdminFlow,
) : () -> Unit {
    override fun invoke() {
        // The spinner position indexes methods directly, so both must list the methods in the same
        // order.
        val method = methods[selector.selectedItemPosition].first
        val value = secret.text.toString()
        // An empty field is rejected for every method before the TOTP format check.
        if (value.isEmpty()) {
            secret.error = "Renseigne le mot de passe ou un code valide."
            return
        }
        // Six digits after trimming, e.g. " 123456 " passes; proStepUpBody trims the code it sends.
        if (method == ProStepUpMethod.TOTP && !value.trim().matches(Regex("[0-9]{6}"))) {
            secret.error = "Renseigne le mot de passe ou un code valide."
            return
        }
        // The field is emptied before the request starts, so the secret stays on screen only until
        // submission.
        secret.setText("")
        flow.form.run(
            label = "Vérification…",
            allow = MethodAvailability(method),
            call = StepUpRequest(flow, method, value),
            success = UnlockSuccessHandler(flow),
        )
    }
}
