/*
 * Shows newly issued recovery codes on a form page with a button that closes the form once they
 * are kept.
 */
package cloud.miridex.lume

internal class RecoveryCodesHandler(private val flow: ProAdminFlow) : (List<String>) -> Unit {
    override fun invoke(codes: List<String>) {
        // An empty list throws before any page is opened.
        require(codes.isNotEmpty())
        // The panel is filled only when page returns true.
        if (
            flow.form.page("Codes de secours", "À conserver maintenant dans un endroit sûr.")
        ) {
            flow.panel.secret(codes.joinToString("\n"))
            flow.panel.message("Les anciens codes ont été remplacés. Cette page est effacée à la fermeture et en arrière-plan.")
            flow.panel.button("J’ai conservé les codes", true, action = CodesSavedAction(flow))
        }
    }
}
