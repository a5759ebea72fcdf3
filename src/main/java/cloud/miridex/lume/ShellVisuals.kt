/*
 * Holds shared styling for shell widgets: three colors read from LumeMenuChrome on every access, a
 * rounded gradient card background with a selected state, and a brand row that pairs LumeMarkView
 * with a bold "Lume" label.
 */
package cloud.miridex.lume

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

object ShellVisuals {
    val night: Int get() = LumeMenuChrome.night
    val violet: Int get() = LumeMenuChrome.tertiary
    val border: Int get() = LumeMenuChrome.indigo

    /**
     * Each call builds a new drawable. Selected cards get a lighter violet-tinged gradient and a
     * violet stroke, and other cards get a darker gradient with the border stroke.
     */
    fun surface(context: Context, selected: Boolean = false) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        if (selected) intArrayOf(Color.rgb(45, 39, 82), Color.rgb(22, 29, 51))
        else intArrayOf(Color.rgb(14, 23, 39), Color.rgb(6, 14, 26))
    ).apply {
        cornerRadius = LumeMenuChrome.dp(context, 12).toFloat()
        setStroke(LumeMenuChrome.dp(context, 1), if (selected) violet else border)
    }

    fun brand(context: Context) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(
            LumeMarkView(context),
            LinearLayout.LayoutParams(LumeMenuChrome.dp(context, 32), LumeMenuChrome.dp(context, 32))
        )
        addView(TextView(context).apply {
            text = "Lume"
            textSize = 30f; setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
            setPadding(LumeMenuChrome.dp(context, 8), 0, 0, 0)
            // The label is hidden and the row carries the name instead, so it is described once.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        contentDescription = "Lume"
    }
}
