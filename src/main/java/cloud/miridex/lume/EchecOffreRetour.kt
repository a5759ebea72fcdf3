/*
 * Callback for cancelling after a failed offer, once gererEchecOffreCurrent46 accepts the owner.
 * It clears resumeCompatibility, then reopens settings or closes the local connection and shows
 * devices.
 */
package cloud.miridex.lume

internal class EchecOffreRetour(
    private val activity: MainActivity,
    private val returnToSession: Boolean,
    private val engine: WebRtcSession,
    private val owner: LabCampaignContext?,
) : () -> Unit {
    override fun invoke() {
        if (!activity.gererEchecOffreCurrent46(owner)) return
        activity.resumeCompatibility = null
        // Settings reopen only when a return was requested and the engine is still connected.
        if (returnToSession && engine.estConnectee()) activity.ouvrirReglages() else {
            activity.fermerConnexionLocale()
            activity.showDevices("Demande annulée. Tes réglages enregistrés sont conservés.")
        }
    }
}
