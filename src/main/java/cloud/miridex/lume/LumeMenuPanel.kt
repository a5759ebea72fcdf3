/*
 * A ScrollView that resets and replays the entrance animation of its first child whenever the
 * panel itself becomes visible. It also forwards its own visibility changes to an optional
 * callback. Detaching resets the child so it is never left half-animated.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.widget.ScrollView

/** Panneau de défilement qui anime son contenu à chaque affichage. */
internal open class LumeMenuPanel(context: Context) : ScrollView(context) {
    /**
     * This is called only when the panel itself changes visibility, not when an ancestor does.
     */
    internal var presentationVisibility: ((Int) -> Unit)? = null

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView === this) presentationVisibility?.invoke(visibility)
        if (changedView !== this || childCount == 0) return
        val content = getChildAt(0)
        LumeMenuMotion.reset(content)
        // The animation plays only when the panel is shown and attached; hiding leaves the child
        // reset.
        if (visibility == View.VISIBLE && isAttachedToWindow) LumeMenuMotion.enter(content)
    }

    override fun onDetachedFromWindow() {
        if (childCount > 0) LumeMenuMotion.reset(getChildAt(0))
        super.onDetachedFromWindow()
    }
}
