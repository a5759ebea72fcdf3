/*
 * Builds a RecentLaunchStore backed by the private lume_recent_launches preferences file, which is
 * separate from the main lume file.
 */
package cloud.miridex.lume

import android.content.Context

internal class RecentLaunchStoreFactory(
    private val activity: MainActivity,
) : () -> RecentLaunchStore {
    override fun invoke(): RecentLaunchStore =
        RecentLaunchStore(activity.getSharedPreferences("lume_recent_launches", Context.MODE_PRIVATE))
}
