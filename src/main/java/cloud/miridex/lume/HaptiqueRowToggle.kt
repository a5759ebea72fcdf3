/*
 * Flips the shared haptic flag and reports the new value to the panel. It then restyles the row to
 * match: the label text and colour of its first TextView, the card background, and the focus
 * accent (amber when on, indigo when off).
 */
package cloud.miridex.lume

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Bascule le retour haptique puis met à jour le libellé et l'aspect de la ligne. */
internal class HaptiqueRowToggle(
    private val actif: Ref.BooleanRef,
    private val panel: SettingsPanel,
    private val ligne: Ref.ObjectRef<LinearLayout?>,
) : () -> Unit {

    override fun invoke() {
        // Flipped first so the callback, label and colours all read the new value.
        actif.element = !actif.element
        panel.onHaptique?.invoke(actif.element)
        (ligne.element!!.getChildAt(0) as TextView).apply {
            text = SettingsPanel.ligneHaptiqueLibelle(actif)
            setTextColor(if (actif.element) LumeMenuChrome.amberSoft else LumeMenuChrome.title)
        }
        // The row Ref must already be assigned, since `!!` throws while it is still null.
        ligne.element!!.background = LumeMenuChrome.card(panel.context, actif.element)
        LumeMenuChrome.focusable(
            panel,
            ligne.element!!,
            if (actif.element) LumeMenuChrome.amber else LumeMenuChrome.indigo,
        )
    }
}
