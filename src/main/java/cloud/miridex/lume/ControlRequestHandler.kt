/*
 * Shows a control-transfer decision dialog for an incoming request, only while the app is resumed
 * and no control dialog is showing, skipping a request whose id was the last one shown.
 */
package cloud.miridex.lume

internal class ControlRequestHandler(
  private val activity: MainActivity,
  private val cible: ConnectionTarget,
  private val controllerSessionId: String,
) : (NativeControlTransferRequest) -> Unit {
  override fun invoke(request: NativeControlTransferRequest) {
    if (activity.appResumed &&
      !activity.sessionControlFlow.isShowing &&
      activity.controlDialogRequestId != request.requestId
    ) {
      activity.controlDialogRequestId = request.requestId
      activity.afficherDecisionControle(activity.target ?: cible, controllerSessionId, request)
    }
  }
}
