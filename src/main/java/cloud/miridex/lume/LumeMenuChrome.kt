/*
 * Builds the look of a dark, focus-driven menu: a fixed palette, card and panel drawables, titles,
 * headers, adaptive grids and buttons. It also remembers which item was focused inside each scroll
 * view so that focus can return to it after the content is rebuilt. `button` and `destination`
 * pass their views through `focusable`, whose focus listener stores a key for the focused item in
 * `lastFocus`. `restoreFocus` later reads that key and looks for an item with the same key. Both
 * maps use weak keys, so the entries do not keep views alive. A key set through `focusIdentity`
 * takes priority over text, both when a key is recorded and when it is matched.
 */
package cloud.miridex.lume

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.WeakHashMap

object LumeMenuChrome {
    val night = Color.rgb(4, 11, 23)
    val indigoDeep = Color.rgb(14, 23, 39)
    val indigo = Color.rgb(36, 51, 76)
    val amber = Color.rgb(255, 179, 60)
    val amberSoft = Color.rgb(255, 209, 127)
    val title = Color.rgb(245, 242, 236)
    val secondary = Color.rgb(174, 184, 204)
    val tertiary = Color.rgb(175, 143, 255)
    val danger = Color.rgb(255, 179, 179)
    /**
     * Holds one remembered focus key per scroll view, written by `focusable`'s listener and read
     * by `restoreFocus`.
     */
    private val lastFocus = WeakHashMap<ScrollView, String>()
    /**
     * Holds identities that replace text-derived keys. Setting one keeps focus on the same item
     * even when its label changes between rebuilds.
     */
    private val stableFocus = WeakHashMap<View, String>()

    fun focusIdentity(view: View, key: String) { stableFocus[view] = key }
    /**
     * After this is called, the next `restoreFocus` for this scroll falls back to the preferred
     * view or the first candidate.
     */
    fun forgetFocus(scroll: ScrollView) { lastFocus.remove(scroll) }
    fun landscape(context: Context) = context.resources.configuration.orientation ==
        Configuration.ORIENTATION_LANDSCAPE

    // An explicit identity wins; otherwise the view's text, or the first non-blank key among its children.
    private fun focusKey(view: View): String = stableFocus[view] ?: when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).asSequence().map { focusKey(view.getChildAt(it)) }
            .firstOrNull { it.isNotBlank() }.orEmpty()
        else -> ""
    }

    /**
     * Walks the tree depth-first in pre-order. A disabled or non-visible view prunes its whole
     * subtree. A view is included only if it is both focusable and clickable, so a parent and its
     * children can all appear in the list.
     */
    private fun candidates(view: View): List<View> = if (!view.isEnabled || view.visibility != View.VISIBLE) emptyList()
        else (if (view.isFocusable && view.isClickable) listOf(view) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { candidates(view.getChildAt(it)) } else emptyList()

    fun restoreFocus(scroll: ScrollView, content: View, preferred: View? = null) {
        // Posting lets newly added content attach first. If the scroll is not shown when the post
        // runs, nothing is focused.
        scroll.post {
            if (!scroll.isShown) return@post
            // Tries the remembered key first, then `preferred` but only if it is an eligible
            // candidate, then the first candidate. With no candidates, no view requests focus.
            val items = candidates(content)
            (items.firstOrNull { focusKey(it) == lastFocus[scroll] }
                ?: preferred?.takeIf { it in items } ?: items.firstOrNull())?.requestFocus()
        }
    }

    /**
     * The result is truncated, not rounded. For example, 6 at density 2.625 gives 15.75, which
     * becomes 15.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun panelBackground(alpha: Float = 1f): Drawable = LumePanelBackground(alpha)

    fun card(context: Context, active: Boolean = false, muted: Boolean = false, destructive: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(context, 16).toFloat()
            orientation = GradientDrawable.Orientation.TL_BR
            // The fill checks destructive, then muted, then active. The stroke checks active
            // first, so a view that is both active and destructive gets the destructive fill with
            // a 2dp amber border.
            colors = when {
                destructive -> intArrayOf(Color.rgb(49, 24, 39), Color.rgb(32, 20, 34))
                muted -> intArrayOf(indigoDeep, indigoDeep)
                active -> intArrayOf(Color.rgb(45, 39, 82), Color.rgb(22, 29, 51))
                else -> intArrayOf(indigoDeep, Color.rgb(6, 14, 26))
            }
            setStroke(
                dp(context, if (active) 2 else 1),
                if (active) amber else if (destructive) danger else if (muted) Color.rgb(34, 32, 63) else indigo
            )
        }

    fun title(context: Context, value: String, size: Float = 30f): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(LumeMenuChrome.title)
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        letterSpacing = -0.025f
    }

    fun subtitle(context: Context, value: String): TextView = TextView(context).apply {
        text = value
        textSize = 13f
        setTextColor(secondary)
        setLineSpacing(dp(context, 2).toFloat(), 1f)
    }

    internal fun header(context: Context, title: String, subtitle: String, icon: LumeMenuIcon.Kind? = null): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Without an icon the default mark is drawn at 34dp; an icon is drawn at 42dp.
                val mark = if (icon == null) LumeMarkView(context) else LumeMenuIcon(context, icon)
                addView(mark, LinearLayout.LayoutParams(
                    dp(context, if (icon == null) 34 else 42), dp(context, if (icon == null) 34 else 42)
                ).apply { marginEnd = dp(context, 13) })
                // Zero width with weight 1 makes this text column take all the width left beside
                // the mark.
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = "Lume"
                        textSize = 12f
                        letterSpacing = 0.08f
                        setTextColor(LumeMenuChrome.tertiary)
                    })
                    // Landscape uses a 26sp title instead of 30sp, to save vertical space.
                    addView(LumeMenuChrome.title(context, title, if (landscape(context)) 26f else 30f).apply {
                        setTextColor(LumeMenuChrome.title)
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
            if (subtitle.isNotBlank()) addView(subtitle(context, subtitle).apply {
                gravity = Gravity.START
                setPadding(0, dp(context, 10), 0, 0)
            })
            setPadding(0, 0, 0, dp(context, 20))
        }

    fun grid(context: Context): GridLayout = GridLayout(context).apply {
        alignmentMode = GridLayout.ALIGN_BOUNDS
        useDefaultMargins = false
        // Font scale is checked before width, so a scale of 1.3 or more always gives one column.
        // Otherwise a width of 800dp gives 4 columns, 600dp gives 3, and 400dp gives 2.
        columnCount = when {
            resources.configuration.fontScale >= 1.3f -> 1
            resources.configuration.screenWidthDp >= 760 -> 4
            resources.configuration.screenWidthDp >= 500 -> 3
            else -> 2
        }
    }

    fun addGridChild(grid: GridLayout, child: View, minHeightDp: Int = 0) {
        val m = dp(grid.context, 6)
        grid.addView(child, GridLayout.LayoutParams().apply {
            // Zero width combined with a column weight of 1 splits the row evenly. Because every
            // side gets a 6dp margin, neighbouring cells end up 12dp apart.
            width = 0
            height = GridLayout.LayoutParams.WRAP_CONTENT
            columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            setMargins(m, m, m, m)
        })
        // The minimum height is only raised when a positive value is given; 0 leaves the child's
        // own minimum.
        if (minHeightDp > 0) child.minimumHeight = dp(grid.context, minHeightDp)
    }

    fun focusable(scroll: ScrollView, view: View, normalBorder: Int = indigo, destructive: Boolean = false) {
        view.isFocusable = true
        // Taps in touch mode do not move focus, so the focus border and the remembered key follow
        // key or D-pad navigation.
        view.isFocusableInTouchMode = false
        // Keeps any larger existing minimum and otherwise enforces at least 48dp.
        view.minimumHeight = maxOf(view.minimumHeight, dp(view.context, 48))
        // The white rounded mask limits the amber ripple to a 20dp-cornered shape drawn over the
        // content.
        view.foreground = RippleDrawable(
            ColorStateList.valueOf(Color.argb(35, 252, 191, 73)),
            null,
            GradientDrawable().apply {
                cornerRadius = dp(view.context, 20).toFloat()
                setColor(Color.WHITE)
            }
        )
        // On gaining focus, the item's key is recorded for this scroll so that `restoreFocus` can
        // find the item again after a rebuild.
        view.setOnFocusChangeListener { item, focused ->
            if (focused) lastFocus[scroll] = focusKey(item)
            // Only `GradientDrawable` backgrounds get a new border. Focused items get 3dp amber;
            // unfocused items get 1dp, danger-coloured when destructive and `normalBorder`
            // otherwise.
            item.background?.let { drawable ->
                if (drawable is GradientDrawable) drawable.setStroke(
                    dp(view.context, if (focused) 3 else 1),
                    if (focused) amber else if (destructive) danger else normalBorder
                )
            }
            // Any running animation is stopped and the scale is reset, so the item never stays
            // half-scaled across focus changes.
            item.animate().cancel()
            item.scaleX = 1f
            item.scaleY = 1f
            // Posting waits until width and height are known, then scrolls the whole item into
            // view.
            if (focused) item.post {
                item.requestRectangleOnScreen(Rect(0, 0, item.width, item.height), false)
            }
        }
    }

    fun button(
        scroll: ScrollView,
        label: String,
        primary: Boolean = false,
        destructive: Boolean = false,
        action: () -> Unit
    ): TextView = TextView(scroll.context).apply {
        text = label
        textSize = 15f
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setPadding(dp(context, 16), dp(context, 15), dp(context, 16), dp(context, 15))
        setTextColor(
            if (primary) night else if (destructive) Color.rgb(255, 170, 170) else LumeMenuChrome.title
        )
        // Both branches produce a `GradientDrawable`, so `focusable`'s border change applies to
        // primary buttons as well as to cards.
        background = if (primary) GradientDrawable(
            GradientDrawable.Orientation.TL_BR, intArrayOf(amberSoft, amber)
        ).apply { cornerRadius = dp(context, 12).toFloat() } else card(context, destructive = destructive)
        setOnClickListener { action() }
        // This is applied after the background is set, so the focus listener finds the final
        // drawable.
        LumeMenuChrome.focusable(scroll, this, if (destructive) danger else indigo, destructive)
    }

    fun destination(
        scroll: ScrollView,
        label: String,
        glyph: MenuGlyph.Kind,
        destructive: Boolean = false,
        action: () -> Unit
    ): TextView = button(scroll, label, destructive = destructive, action = action).apply {
        // Reuses `button` for background, click handling and focus behaviour, then overrides
        // alignment, padding and minimum height to fit a list row.
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        minimumHeight = dp(context, 58)
        setPadding(dp(context, 16), dp(context, 14), dp(context, 14), dp(context, 14))
        compoundDrawablePadding = dp(context, 14)
        // Relative drawables place the coloured glyph at the start and the chevron at the end, so
        // the two swap sides in right-to-left layouts.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            MenuGlyph(context, glyph, if (destructive) danger else tertiary),
            null,
            MenuGlyph(context, MenuGlyph.Kind.CHEVRON, secondary),
            null
        )
    }
}
