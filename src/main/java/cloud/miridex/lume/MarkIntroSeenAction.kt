/*
 * Sets ui_intro_seen to true in the private "lume" preferences. apply() commits the write
 * asynchronously.
 */
package cloud.miridex.lume

import android.content.Context

internal class MarkIntroSeenAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.getSharedPreferences("lume", Context.MODE_PRIVATE).edit().putBoolean("ui_intro_seen", true).apply()
    }
}
