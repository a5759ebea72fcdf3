/*
 * A clickable, dimmed full-screen frame holds one LumeMenuPanel and resizes it on every measure
 * pass. The frame starts with the panel's visibility and then follows it through the panel's
 * presentationVisibility callback. Wide or landscape space puts the panel at the end edge, and any
 * other space puts it at the bottom. While compact is set, the side panel is narrower and the
 * bottom panel is shorter. Every nested GridLayout is then given a column count that fits the
 * chosen width.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout

/** Full-screen native overlay hosting a panel. */
internal class SessionOverlayFrame(
    context: Context,
    private val panel: LumeMenuPanel,
) : FrameLayout(context) {
    /**
     * Setting this requests a new layout, so onMeasure applies the new panel size.
     */
    var compact = true
        set(value) {
            field = value
            requestLayout()
        }

    init {
        isClickable = true
        isFocusable = false
        setBackgroundColor(Color.argb(95, 0, 0, 0))
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        visibility = panel.visibility
        panel.presentationVisibility = { visibility = it }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth =
            (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        val availableHeight =
            (MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom).coerceAtLeast(0)
        val density = resources.displayMetrics.density
        // For example, 1080×2400 px at density 3 is 360 dp wide and taller than wide, so this is
        // false and the panel sits at the bottom.
        val landscape =
            availableWidth / density >= 600f || availableWidth > availableHeight
        val preferredWidth =
            if (compact && landscape) availableWidth.coerceAtMost((360 * density).toInt())
            else availableWidth
        val panelLayout = panel.layoutParams as LayoutParams
        panelLayout.width = preferredWidth
        panelLayout.height =
            if (compact && !landscape) (availableHeight * 0.86f).toInt() else availableHeight
        panelLayout.gravity = if (landscape) Gravity.END else Gravity.BOTTOM
        val hugeFont = resources.configuration.fontScale >= 1.3f
        // Each column takes about 148 dp after 40 dp of margin. A compact landscape panel capped
        // at 360 dp gives (360−40)/148 = 2 columns. A font scale of 1.3 or more forces a single
        // column.
        val columns = if (hugeFont) 1 else ((preferredWidth / density - 40) / 148).toInt().coerceAtLeast(1)
        fitGrids(panel, columns)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Walks the whole view tree depth-first and changes columnCount only when it differs, so
     * unchanged grids are left alone.
     */
    private fun fitGrids(view: View, columns: Int) {
        if (view is GridLayout && view.columnCount != columns) view.columnCount = columns
        if (view is ViewGroup) for (i in 0 until view.childCount) fitGrids(view.getChildAt(i), columns)
    }
}
