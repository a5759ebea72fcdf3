/*
 * Builds the hidden fleet panel, binds each callback to an activity method or an action object,
 * then passes it to ancrer; the panel only raises events and the activity does the work.
 */
package cloud.miridex.lume

import android.view.View

internal class ProPanelFactory(private val activity: MainActivity) : () -> ProFleetPanel {

    override fun invoke(): ProFleetPanel = ProFleetPanel(activity).apply {
        visibility = View.GONE
        onClose = ProPanelCloseAction(activity)
        onUnlock = ProPanelSasAction(activity)
        onRefresh = { query, scope -> activity.chargerParcPro(query, scope) }
        // Paging reuses the activity's stored proQuery and proClientId with the cursor, so it
        // continues the last refresh.
        onLoadMore = { cursor -> activity.chargerParcPro(activity.proQuery, activity.proClientId, cursor, true) }
        onConnect = { device -> activity.connecterDepuisParcPro(device) }
        onWake = { device -> activity.reveillerDepuisParcPro(device) }
        onRevokeClipboard = { device -> activity.revoquerPressePapiersPro(device) }
        onCreateClient = { activity.editerClientPro(null) }
        onEditClient = { client -> activity.editerClientPro(client) }
        onEditDevice = ProPanelMachineClassAction(activity)
        onConfigureWake = ProPanelWakeAction(activity)
        onManageTotp = ProPanelTotpAction(activity)
        activity.ancrer(this)
    }
}
