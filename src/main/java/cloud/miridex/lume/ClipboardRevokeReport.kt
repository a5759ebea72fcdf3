/*
 * Shows how many targeted machines the service reached after revoking the clipboard.
 */
package cloud.miridex.lume

internal class ClipboardRevokeReport(private val flow: ProAdminFlow) : (ProClipboardRevokeResult) -> Unit {
    override fun invoke(result: ProClipboardRevokeResult) {
        // Reached can be lower than targeted, and unreached machines are not reported as cleaned.
        flow.form.result("Résultat du service", "${result.reached}/${result.targeted} machine(s) préven" +
                "ue(s). Les machines non jointes ne sont pas annoncées comme nettoyées." +
                " La vidéo n’est pas visée.")
    }
}
