/*
 * Toggles reduced motion, saves it under "ui_reduce_motion", relabels the row's first TextView,
 * then resets motion on the panel's column.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class MouvementRowToggle(
    private val reduced: Ref.BooleanRef,
    private val prefs: SharedPreferences,
    private val row: Ref.ObjectRef<LinearLayout?>,
    private val panel: SettingsPanel,
) : () -> Unit {

    override fun invoke() {
        reduced.element = !reduced.element
        // apply() writes to disk asynchronously, but the Ref already holds the new value.
        prefs.edit().putBoolean("ui_reduce_motion", reduced.element).apply()
        (row.element!!.getChildAt(0) as TextView).text =
            SettingsPanel.ligneMouvementTitle(reduced)
        LumeMenuMotion.reset(panel.colonne)
    }
}
