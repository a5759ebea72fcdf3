/*
 * True only while the captured UI generation and target still match the activity's current ones
 * and the user has not stopped.
 */
package cloud.miridex.lume

private class SessionTargetCheck(
    private val generation: Long,
    private val activity: MainActivity,
    private val cible: ConnectionTarget,
) : () -> Boolean {
    override fun invoke(): Boolean =
        generation == activity.sessionUiGeneration &&
            activity.target == cible &&
            !activity.userStopped
}
