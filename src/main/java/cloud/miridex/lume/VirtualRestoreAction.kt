/*
 * Restores the virtual display through a new SignalingClient for the captured target, tracked in
 * the activity's virtual journal under the given scope.
 */
package cloud.miridex.lume

internal class VirtualRestoreAction(
  private val activity: MainActivity,
  private val journalScope: String,
  private val cible: ConnectionTarget,
) : suspend () -> VirtualRestoreResult {
  override suspend fun invoke(): VirtualRestoreResult =
    restoreTrackedVirtualDisplay(activity.virtualJournal, journalScope) {
      SignalingClient().restoreVirtualDisplay(cible)
    }
}
