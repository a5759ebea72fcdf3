/*
 * Shows a full-panel progress screen for a pending launch or remote operation, with a header,
 * progress line, explanatory text and one button wired to onCancel. open and openOperation rebuild
 * the body column from scratch but reuse the same progress, explanation and button views, so each
 * call resets what the screen shows. After either opening call, update, showLumeAutoChoice and
 * operationFailed change only the texts and never add or remove views. onMeasure keeps the column
 * centred at any panel width.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

internal class PreparationPanel(context: Context) : LumeMenuPanel(context) {
    /**
     * Called by the button whatever its current label. While null, a click does nothing.
     */
    var onCancel: (() -> Unit)? = null
    private val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val progress = TextView(context).apply {
        textSize = 20f
        setTextColor(LumeMenuChrome.title)
    }
    private val explanation = TextView(context).apply {
        textSize = 16f
        setTextColor(LumeMenuChrome.secondary)
    }
    private val cancel = LumeMenuChrome.button(this, "Annuler le lancement") { onCancel?.invoke() }

    init {
        isFillViewport = true
        background = LumeMenuChrome.panelBackground()
        // Only body is added directly. Every later change happens inside body.
        addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun open(host: String, launch: PersonalLaunch) {
        // progress, explanation and cancel are reused across calls. Clearing body first detaches
        // them, because adding a view that still has a parent throws IllegalStateException.
        body.removeAllViews()
        body.addView(LumeMenuChrome.header(context, "Préparation", host))
        body.addView(TextView(context).apply {
            // secondScreen takes precedence over appId. An app with no name shows "Application",
            // and a launch with neither shows "Bureau".
            text = if (launch.secondScreen) {
                "Second écran"
            } else if (launch.appId != null) {
                launch.appName ?: "Application"
            } else {
                "Bureau"
            }
            textSize = 24f
            setTextColor(LumeMenuChrome.amberSoft)
            setPadding(0, 0, 0, dp(24))
        })
        body.addView(progress)
        body.addView(explanation, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(16)
            bottomMargin = dp(28)
        })
        cancel.text = "Annuler le lancement"
        body.addView(cancel)
        // Sets the starting progress line and also resets the explanation and button label left
        // over from an earlier failed run.
        update("Préparation de la connexion…")
        cancel.requestFocus()
    }

    fun update(message: String, failed: Boolean = false) {
        progress.text = message
        // A polite live region lets accessibility services announce each new progress message
        // without interrupting speech already in progress.
        progress.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        explanation.text = if (failed) {
            "La préparation n’est pas validée. Reviens à ta sélection pour réessayer ou ouvrir l’aide."
        } else {
            "Tu peux annuler. Si une commande de réveil est déjà partie, le PC peut quand même s’allumer, mais Lume ne poursuivra pas ce lancement."
        }
        // The same button serves both cases. Only its label changes, and a click still goes to
        // onCancel.
        cancel.text = if (failed) "Retour à ma sélection" else "Annuler le lancement"
    }

    fun openOperation(host: String, title: String, message: String, readOnly: Boolean, remoteEffect: String? = null) {
        body.removeAllViews()
        body.addView(LumeMenuChrome.header(context, title, host))
        body.addView(progress)
        body.addView(explanation, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(16)
            bottomMargin = dp(28)
        })
        body.addView(cancel)
        progress.text = message
        progress.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // A non-null remoteEffect replaces both default explanations.
        explanation.text = remoteEffect
            ?: if (readOnly) {
                "Cette lecture ne crée aucun écran et ne lance aucune application. Revenir au menu arrête son suivi."
            } else {
                "Une commande déjà envoyée peut encore ouvrir l’application sur le PC. Revenir au menu arrête la suite dans Lume, sans fermer cette application."
            }
        cancel.text = "Revenir au menu"
        cancel.requestFocus()
    }

    /** Lume Auto changed from the Lab: it applies from the next connection. */
    fun showLumeAutoChoice(on: Boolean) =
        update("Lume Auto ${if (on) "activé" else "désactivé"} · appliqué à la prochaine connexion.")

    fun operationFailed(message: String) {
        // Leaves the button label as it was, so after openOperation it still reads "Revenir au
        // menu".
        progress.text = message
        explanation.text = "Résultat non confirmé. Reviens au menu pour vérifier l’état du PC avant de réessayer. Aucun lancement automatique supplémentaire."
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keeps the content column at most 600dp wide, centred horizontally.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With a 1000 px width and 1 px per dp, the padding is max(20, 200) = 200, which leaves
        // 600 for content. At 400 px the sum is negative, so the 20 dp minimum applies.
        val sidePadding = max(dp(20), (width - dp(600)) / 2)
        body.setPadding(sidePadding, dp(32), sidePadding, dp(32))
        body.gravity = Gravity.CENTER_VERTICAL
        // The padding is set before super.onMeasure so that this measure pass already uses the new
        // value.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun dp(value: Int) = LumeMenuChrome.dp(context, value)
}
