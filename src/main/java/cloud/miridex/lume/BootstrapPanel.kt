/*
 * Shows the startup screen while the PC list loads or after loading fails, with retry,
 * local-access and help buttons that forward to the onRetry, onLocal and onHelp callbacks. loading
 * and failed both rebuild the body through show, while clear empties and hides the panel. A
 * revision counter, bumped on every rebuild and on clear, makes buttons left over from earlier
 * content do nothing when tapped. onMeasure pads the body so its content stays in a centred column
 * at most 540 dp wide.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max

internal class BootstrapPanel(context: Context) : LumeMenuPanel(context) {
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    var onRetry: (() -> Unit)? = null
    var onLocal: (() -> Unit)? = null
    var onHelp: (() -> Unit)? = null
    /**
     * Incremented by show and by clear; each button compares it against the value captured when
     * that button was built.
     */
    private var revision = 0L

    init {
        background = LumeMenuChrome.panelBackground()
        isFillViewport = true
        addView(body)
    }

    /**
     * The slow variant adds a primary retry button; the normal one offers only local access and
     * help.
     */
    fun loading(slow: Boolean = false) {
        show(
            title = if (slow) "Lume met plus de temps que prévu" else "Recherche de tes PC…",
            detail = if (slow) {
                "Tu peux réessayer ou utiliser l’accès local. Ton compte reste conservé."
            } else {
                "Vérification de l’accès et de la liste des PC. Aucun jeu ne démarre automatiquement."
            },
            retry = slow,
        )
    }

    fun failed(reason: String = "Le service ou le réseau ne répond pas.") {
        show(
            title = "Impossible d’actualiser tes PC",
            detail = "$reason Ton compte n’a pas été supprimé. L’accès local reste disponible.",
            retry = true,
        )
    }

    fun clear() {
        revision += 1
        body.removeAllViews()
        visibility = GONE
        LumeMenuChrome.forgetFocus(this)
    }

    private fun show(title: String, detail: String, retry: Boolean) {
        val current = ++revision

        // Buttons from an earlier revision of the panel are ignored.
        fun action(label: String, primary: Boolean = false, callback: () -> Unit) {
            body.addView(
                LumeMenuChrome.button(this@BootstrapPanel, label, primary) {
                    if (revision == current) callback()
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = dp(12)
                },
            )
        }

        // Earlier views are removed first, so repeated calls replace the content instead of
        // stacking it.
        body.removeAllViews()
        body.addView(LumeMenuChrome.header(context, "Lume", "Ton PC, sur cet écran"))
        body.addView(
            LumeMenuChrome.title(context, title, 24f).apply {
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            },
        )
        body.addView(
            LumeMenuChrome.subtitle(context, detail).apply {
                setPadding(0, dp(16), 0, dp(20))
            },
        )
        if (retry) {
            action("Réessayer", primary = true) { onRetry?.invoke() }
        }
        action("Accéder en local") { onLocal?.invoke() }
        action("Aide et guides") { onHelp?.invoke() }
        LumeMenuChrome.restoreFocus(this, body)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Example at density 1 on a 1080 px wide panel: horizontal = max(24, (1080 - 540) / 2) =
        // 270, leaving 540 px for content; narrower panels keep the 24 dp minimum.
        val horizontal = max(dp(24), (width - dp(540)) / 2)
        body.setPadding(horizontal, dp(32), horizontal, dp(32))
        // Padding is set before the parent measures, so the measurement includes it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)
}
