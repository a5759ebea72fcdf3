/*
 * Turns a wake result into a French title and message shown on the admin flow's form, chosen only
 * by whether delivery was confirmed.
 */
package cloud.miridex.lume

internal class ProWakeResultHandler(
    private val flow: ProAdminFlow,
) : (ProWakeResult) -> Unit {
    /**
     * Both texts branch on the same delivered flag, so the title and message always agree; the
     * delivered message suggests refreshing the fleet afterwards.
     */
    override fun invoke(result: ProWakeResult) {
        flow.form.result(
            if (result.delivered) "Demande livrée" else "Demande non livrée",
            if (result.delivered) {
                "Le relais a reçu la demande. Actualise ensuite le parc pour vérifier si le PC devient joignable."
            } else {
                "Aucun réveil confirmé. Vérifie la disponibilité du relais local."
            },
        )
    }
}
