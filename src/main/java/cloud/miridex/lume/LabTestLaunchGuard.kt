/*
 * Runs a lab test launch only if the session (compared by identity), UI generation, target and
 * login captured at creation still match the activity, and the lab is testable, idle and resumed.
 * Otherwise it reopens the lab and asks the user to confirm the test again.
 */
package cloud.miridex.lume

import android.view.View
import android.widget.Toast

internal class LabTestLaunchGuard(
  private val activity: MainActivity,
  private val session: WebRtcSession?,
  private val epoch: Long,
  private val source: ConnectionTarget?,
  private val login: Long,
  private val launch: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    if (activity.session !== session ||
      activity.sessionUiGeneration != epoch ||
      activity.target != source ||
      activity.loginGeneration != login ||
      !activity.contexteLabo().canTest ||
      activity.contexteLabo().busy ||
      !activity.appResumed
    ) {
      activity.ouvrirLabo()
      Toast.makeText(
        activity,
        "Contexte changé : confirme le test sur la session actuelle.",
        Toast.LENGTH_LONG,
      ).show()
      return
    }
    activity.labHome.visibility = View.GONE
    launch()
  }
}
