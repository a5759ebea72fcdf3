/*
 * Shows the success page once the service accepts the step-up; the Unit result carries nothing to
 * display.
 */
package cloud.miridex.lume

internal class UnlockSuccessHandler(private val flow: ProAdminFlow) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        flow.form.result(
            "Identité confirmée",
            "Le service a accordé le sas temporaire. Retourne au parc pour lire les accès autorisés.",
        )
    }
}
