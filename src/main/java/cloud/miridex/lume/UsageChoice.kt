/*
 * Forwards the selected session usage to the activity's usage change.
 */
package cloud.miridex.lume

class UsageChoice(private val activity: MainActivity) : (NativeSessionUsage) -> Unit {
    override fun invoke(usage: NativeSessionUsage) = activity.changerUsageSession(usage)
}
