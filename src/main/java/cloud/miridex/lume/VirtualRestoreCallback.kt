/*
 * Handles the outcome of a virtual display restore. A failure or an unverified result reports an
 * error on the action panel. A verified result logs the PnP kill status and clears the virtual
 * flag, and if the session can still control, it reloads the pre-virtual session profile and
 * relaunches with no screen chosen.
 */
package cloud.miridex.lume

import android.view.View
import android.widget.Toast

internal class VirtualRestoreCallback(
  private val activity: MainActivity,
  private val cible: ConnectionTarget,
) : (Result<VirtualRestoreResult>) -> Unit {
  override fun invoke(outcome: Result<VirtualRestoreResult>) = outcome.fold({ result ->
    if (!result.verified) {
      DiagLog.add("écran virtuel: restore NON CONFIRMÉ (restaure=${result.restaure})")
      activity.sessionActionPanel.operationFailed(
        "L’arrêt de l’écran virtuel n’est pas confirmé par Helio.",
      )
      return@fold
    }
    DiagLog.add("écran virtuel: bureau restauré et vérifié (volontaire)")
    if (result.pnpKillEnabled) {
      if (result.pnpKilled == true) {
        DiagLog.add("écran virtuel: kill PnP MttVDD CONFIRMÉ")
      } else {
        DiagLog.add("écran virtuel: kill PnP non confirmé : ${result.pnpError}")
        Toast.makeText(
          activity,
          "Bureau rendu, mais le kill complet exige Helio administrateur.",
          Toast.LENGTH_LONG,
        ).show()
      }
    }
    activity.ecranVirtuelActif = false
    // takeIf yields null when there is no session or it cannot control, which leaves relance null
    // so the failure message below is shown instead of a relaunch.
    val relance = activity.session?.takeIf(WebRtcSession::canControl)?.let {
      activity.sessionActionVisible = false
      activity.sessionActionPanel.visibility = View.GONE
      // Falls back to GAME usage when none was saved before the virtual display, and the saved
      // values are cleared so a later restore cannot reuse them.
      val usageAGarder = activity.usageBeforeVirtual ?: NativeSessionUsage.GAME
      val applicationAGarder = activity.applicationBeforeVirtual
      activity.usageBeforeVirtual = null
      activity.applicationBeforeVirtual = null
      activity.sessionPreferenceScope = null
      activity.chargerProfilSession(cible, usageAGarder, applicationAGarder)
      activity.ecranCourant = null
      activity.displayOfferState = null
      activity.virtualPanel.visibility = View.GONE
      activity.montrerLanceur(false)
      activity.relancerSurEcran(null)
      true
    }
    if (relance == null) {
      activity.sessionActionPanel.operationFailed(
        "Restauration confirmée, mais contrôle du PC non confirmé. Aucune reconnexion automatique demandée.",
      )
    }
  }, {
    activity.sessionActionPanel.operationFailed(
      "Impossible de confirmer l’arrêt de l’écran virtuel. Vérifie l’état du PC avant de réessayer.",
    )
  })
}
