package cloud.miridex.lume

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Bascule le mode muet puis met à jour le libellé de la ligne. */
internal class MuetRowToggle(
    private val muted: Ref.BooleanRef,
    private val panel: SettingsPanel,
    private val row: Ref.ObjectRef<LinearLayout?>,
) : () -> Unit {

    /**
     * The row must be assigned before this runs; the listener receives the new muted state.
     */
    override fun invoke() {
        muted.element = !muted.element
        panel.onMuet?.invoke(muted.element)
        (row.element!!.getChildAt(0) as TextView).text = SettingsPanel.ligneMuetTitle(muted)
    }
}
