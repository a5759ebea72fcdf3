/*
 * Renders the reconnect screen into one vertical container, rebuilding it from scratch on every
 * show call and emptying and hiding it on clear. Both calls bump renderGeneration. Each button
 * callback compares it with the generation captured at render time, so clicks on an outdated
 * rendering do nothing. The decisions flag chooses between retry and diagnosis buttons on one side
 * and a waiting message on the other, while the leave button is added in both cases.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.widget.LinearLayout

internal class ReconnectPanel(context: Context) : LumeMenuPanel(context) {
    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(24), dp(20), dp(24))
    }
    private var renderGeneration = 0L

    init {
        isFillViewport = true
        background = LumeMenuChrome.panelBackground()
        addView(body)
    }

    fun show(
        host: String,
        hadImage: Boolean,
        attempt: Int,
        decisions: Boolean,
        exhausted: Boolean,
        retry: () -> Unit,
        leave: () -> Unit
    ) {
        val generation = ++renderGeneration
        body.removeAllViews()
        // This flag is local to each rendering, so the diagnosis text is appended at most once and
        // the flag resets when show runs again.
        var diagnosedOnce = false
        body.addView(LumeMenuChrome.header(context, "Connexion interrompue", host))
        message(if (hadImage) "Image figée · commandes suspendues" else "Aucune image confirmée · commandes suspendues")
        message(
            if (exhausted) "Les tentatives automatiques sont terminées."
            else "Reconnexion en cours · tentative ${attempt.coerceIn(1, 6)} sur 6"
        )
        message("Lume essaie de retrouver ce PC. Les commandes effectuées pendant l’attente ne sont pas rejouées ensuite.")
        if (decisions) {
            button("Réessayer", primary = true) { if (generation == renderGeneration) retry() }
            button("Comprendre le problème", primary = false) {
                if (generation != renderGeneration || diagnosedOnce) return@button
                diagnosedOnce = true
                message(
                    "Vérifie que Helio est encore ouvert et que les deux appareils ont accès au réseau. " +
                        "Cette coupure ne permet pas à elle seule d’accuser le Wi-Fi, le relais ou le décodeur. " +
                        "Aucun nouveau test de codec n’est lancé ici."
                )
            }
        } else {
            message("Après 15 secondes sans résultat, tu pourras réessayer. Tu peux déjà quitter.")
        }
        button("Quitter cette connexion", primary = false) { if (generation == renderGeneration) leave() }
        // When decision buttons are shown, LumeMenuChrome restores focus. Otherwise the panel
        // itself is made focusable and takes focus.
        if (decisions) LumeMenuChrome.restoreFocus(this, body)
        else { isFocusableInTouchMode = true; requestFocus() }
    }

    fun clear() {
        renderGeneration += 1
        body.removeAllViews()
        visibility = GONE
        LumeMenuChrome.forgetFocus(this)
    }

    private fun message(value: String) {
        body.addView(LumeMenuChrome.subtitle(context, value).apply {
            setPadding(0, dp(8), 0, dp(16))
            // The polite live region lets accessibility services announce each added message,
            // including the diagnosis text appended after a click.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
    }

    private fun button(label: String, primary: Boolean, action: () -> Unit) {
        LumeMenuChrome.button(this, label, primary, action = action)
            .also { it.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) } }
            .let(body::addView)
    }

    private fun dp(value: Int) = LumeMenuChrome.dp(context, value)
}
