/*
 * Fetches pending control-transfer requests for a controller session, preferring the activity's
 * current target over the captured one.
 */
package cloud.miridex.lume

internal class PendingControlTransfersFetcher(
  private val activity: MainActivity,
  private val cible: ConnectionTarget,
  private val controllerSessionId: String,
) : suspend () -> List<NativeControlTransferRequest> {
  override suspend fun invoke() = activity.signaling.pendingControlTransfers(
    activity.target ?: cible,
    controllerSessionId,
  )
}
