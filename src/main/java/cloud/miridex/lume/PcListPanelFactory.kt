package cloud.miridex.lume

import android.view.View

internal class PcListPanelFactory(
    private val activity: MainActivity
) : () -> PcListPanel {

override fun invoke(): PcListPanel {
        val panel = PcListPanel(activity)
        // Created hidden; every callback below only forwards to the activity or its personal
        // shell.
        panel.visibility = View.GONE
        panel.selectionOnly = true
        // Both host callbacks pass the chosen device on to personalShell.
        panel.onChoisir = { d -> activity.personalShell.selectHost(d) }
        panel.onDetails = { d -> activity.personalShell.openHostDetails(d) }
        // Le bouton Actualiser du panneau PC réinterroge le compte.
        panel.onRafraichir = { activity.loadDevices() }
        panel.onAppairer = OpenPairingAction(activity)
        panel.onConfigurerBeacon = OpenWakeBeaconConfigAction(activity)
        // Rename and removal act on the beacon handed over by the panel.
        panel.onRenommerBeacon = { beacon -> RenommerWakeBeaconAction(activity, beacon)() }
        panel.onRetirerBeacon = { beacon -> RetirerWakeBeaconAction(activity, beacon)() }
        // Le Labo, les Réglages de l'appareil et la mise à jour s'ouvrent depuis
        // le panneau PC.
        panel.onLabo = { activity.ouvrirLabo() }
        panel.onReglages = { activity.ouvrirReglagesAppareil() }
        panel.onMiseAJour = CheckUpdateAction(activity)
        panel.onFriends = OpenLumeFriendsAction(activity)
        panel.onPro = OpenLumeProAction(activity)
        panel.onDeconnexion = { activity.logoutExplicitly() }
        return panel
}
}
